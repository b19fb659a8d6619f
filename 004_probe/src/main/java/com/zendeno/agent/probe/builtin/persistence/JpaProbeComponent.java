package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.AbstractCallProbe;

/**
 * Base for interceptors that report into one shared JpaProbe.
 */
public abstract class JpaProbeComponent extends AbstractCallProbe {
    protected final JpaProbe probe;

    public JpaProbeComponent(JpaProbe probe) {
        this.probe = probe;
    }
}
