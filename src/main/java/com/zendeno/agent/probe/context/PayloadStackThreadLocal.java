/*
 * Gives each thread its own PayloadStack, created on the first get through the overridable
 * createStack. currentPayload pops that stack, so each call lowers the thread's depth by one.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadStackThreadLocal extends ThreadLocal {
    public PayloadStackThreadLocal() {
    }

    protected PayloadStack createStack() {
        return new PayloadStack();
    }

    public BasePayloadInfo currentPayload() {
        return ((PayloadStack) get()).pop();
    }

    @Override
    protected Object initialValue() {
        return createStack();
    }
}
