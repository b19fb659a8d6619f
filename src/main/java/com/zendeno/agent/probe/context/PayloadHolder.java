/*
 * Nesting counter with a single payload slot: enter and leave are meant to be paired, and the
 * payload is released only by the outermost leave.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadHolder {
    private int depth;
    public BasePayloadInfo payload;

    public boolean enter() {
        // True only for the outermost call, when depth goes from 0 to 1.
        return this.depth++ == 0;
    }

    public BasePayloadInfo leave() {
        if (this.depth > 0) {
            --this.depth;
            if (this.depth == 0) {
                BasePayloadInfo tmpPayload = this.payload;
                this.payload = null;
                return tmpPayload;
            }
        }
        // Inner leaves, and extra leaves at depth 0, return null and keep the payload.
        return null;
    }
}
