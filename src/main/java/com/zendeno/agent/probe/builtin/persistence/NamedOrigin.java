/*
 * An Origin copied from another, plus a name used as the operation's description suffix.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.structures.Origin;

public class NamedOrigin extends Origin {
    String name;

    public NamedOrigin(Origin origin, String name) {
        super(origin);
        this.name = name;
    }
}
