/*
 * Plain mutable holder for a payload and a depth counter; takePayload returns the payload and
 * clears the slot in one step.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadSlot {
    public BasePayloadInfo payload;
    public int depth;

    public BasePayloadInfo takePayload() {
        BasePayloadInfo tmpPayload = this.payload;
        this.payload = null;
        return tmpPayload;
    }
}
