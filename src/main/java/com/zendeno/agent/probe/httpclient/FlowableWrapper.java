/*
 * Wraps on-subscribe objects with a context node through a callee factory built once in the
 * constructor for the interface the subclass loads. A load or generation failure, or a class that
 * is not an interface, leaves the factory null, and wrapping then returns its input unchanged.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.probe.ContextNode;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.j.CalleeGenerator;
import com.zendeno.agent.probe.j.CalleeFactory;

public abstract class FlowableWrapper {

    private final CalleeFactory flowableOnSubscribeFactory;

    public FlowableWrapper() {
        CalleeFactory factory = null;
        try {
            // The superclass constructor calls this loader, so the subclass's own fields are not
            // yet initialised when it runs.
            Class flowableOnSubscribe = this.loadFlowableOnSubscribeClass();
            if (flowableOnSubscribe.isInterface()) {
                factory = CalleeGenerator.getOrCreate(flowableOnSubscribe,
                        "com/zendeno/agent/callee/JerseyFlowableOnSubscribe",
                        true);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }

        flowableOnSubscribeFactory = factory;
    }

    protected abstract Class loadFlowableOnSubscribeClass() throws ClassNotFoundException;

    public Object wrapFlowableOnSubscribe(Object onSubscribe, ContextNode context) {
        if (this.flowableOnSubscribeFactory == null) {
            return onSubscribe;
        } else {
            return this.flowableOnSubscribeFactory.create(onSubscribe, context, null, 0);
        }
    }
}
