package com.zendeno.agent.probe.definition;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.api.agent.probe.Probe;

/**
 * An interceptor without payloads of its own. With a parent, it records into the parent's
 * context.
 */
public class ProbeInterceptorEntry extends ProbeDefinition {
    private final com.zendeno.agent.probe.definition.ProbeContext2 parent;

    public ProbeInterceptorEntry(Probe interceptor, int id) {
        this(interceptor, null, id);
    }

    public ProbeInterceptorEntry(Probe interceptor, com.zendeno.agent.probe.definition.ProbeContext2 parent, int id) {
        super(interceptor, id);
        this.parent = parent;
        bind(getContext());
    }

    public ProbeContext2 getContext() {
        return parent == null ? null : parent.getDispatcher();
    }
}
