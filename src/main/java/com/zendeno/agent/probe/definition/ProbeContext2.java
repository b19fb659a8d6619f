package com.zendeno.agent.probe.definition;

import com.zendeno.api.agent.probe.Probe;

/**
 * A probe definition with a runtime context of its own, created from the context class.
 */
public class ProbeContext2 extends ProbeDefinition {
    private final String name;
    private final boolean hidden;
    private final com.zendeno.agent.probe.context.ProbeContext2 dispatcher;

    public ProbeContext2(String name, Class contextClass, Probe probe) {
        this(name, contextClass, probe, 0);
    }

    public ProbeContext2(String name, Class contextClass, Probe probe, int id) {
        this(name, contextClass, probe, id, false);
    }

    /**
     * A hidden definition records no payloads of its own, as the tracking interceptor.
     */
    public ProbeContext2(String name, Class contextClass, Probe probe, int id, boolean hidden) {
        super(probe, id);
        this.name = name;
        this.hidden = hidden;
        try {
            this.dispatcher = (com.zendeno.agent.probe.context.ProbeContext2)contextClass.getConstructor(ProbeContext2.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(contextClass.getName(), e);
        }
        bind(dispatcher);
    }

    public com.zendeno.agent.probe.context.ProbeContext2 getDispatcher() {
        return dispatcher;
    }

    public com.zendeno.agent.probe.context.ProbeContext2 getContext() {
        return dispatcher;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Hidden and disabled probes are not sampled.
     */
    public boolean isInactive() {
        return hidden || !dispatcher.isEnabled();
    }
}
