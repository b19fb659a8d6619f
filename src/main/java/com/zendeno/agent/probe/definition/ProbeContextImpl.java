package com.zendeno.agent.probe.definition;

/**
 * The runtime context class that the built-in probes are registered with.
 */
public class ProbeContextImpl extends com.zendeno.agent.probe.context.ProbeContext2 {
    public ProbeContextImpl(ProbeContext2 definition) {
        super(definition);
    }
}
