/*
 * A mutable pair of a named origin and a depth, reset in place by set.
 */
package com.zendeno.agent.probe.builtin.persistence;

class PendingOrigin {
    NamedOrigin origin;
    int depth;

    public void set(NamedOrigin origin, int depth) {
        this.origin = origin;
        this.depth = depth;
    }
}
