/*
 * Gives each thread its own PayloadHolder, created on the first get through the overridable
 * createHolder.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadThreadLocal extends ThreadLocal {
    public PayloadThreadLocal() {
    }

    protected PayloadHolder createHolder() {
        return new PayloadHolder();
    }

    public BasePayloadInfo currentPayload() {
        // Not a pure read: it calls leave, which lowers the depth and returns the payload only at
        // the outermost level.
        return ((PayloadHolder) get()).leave();
    }

    /**
     * Clears the payload without changing depth, unlike currentPayload.
     */
    public BasePayloadInfo takePayload() {
        PayloadHolder holder = (PayloadHolder) get();
        BasePayloadInfo result = holder.payload;
        holder.payload = null;
        return result;
    }

    public void setPayload(BasePayloadInfo payload) {
        ((PayloadHolder) get()).payload = payload;
    }

    @Override
    protected Object initialValue() {
        return createHolder();
    }
}
