package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.AbstractCallProbe;

/**
 * Base for interceptors that report into one shared JpaProbe.
 */
public abstract class JpaProbeComponent extends AbstractCallProbe {
    static final Class[] CLASSES_NO_PARAMETERS = new Class[0];

    protected final JpaProbe jpaProbe;

    public JpaProbeComponent(JpaProbe probe) {
        this.jpaProbe = probe;
    }
}
