/*
 * Tracks call depth and one payload, together with the depth at which that payload was set, so the
 * payload is released once the calls unwind below that depth.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadStack {
    private BasePayloadInfo payload;
    private int depth;
    private int savedDepth;

    public boolean push() {
        ++this.depth;
        // True means no payload is held yet, so the caller may set one.
        return this.payload == null;
    }

    public void setPayload(BasePayloadInfo payload) {
        this.payload = payload;
        this.savedDepth = this.depth;
    }

    public int getSavedDepth() {
        return this.savedDepth;
    }
    public BasePayloadInfo pop() {
        if (this.depth > 0) {
            --this.depth;
            // Example: push, push, then setPayload at depth 2 saves 2; the first pop drops depth
            // to 1, which is below 2, so it returns the payload. Pops at depth 0 return null.
            if (this.depth < this.savedDepth) {
                BasePayloadInfo tmpPayload = this.payload;
                this.payload = null;
                this.savedDepth = 0;
                return tmpPayload;
            }
        }
        return null;
    }
}
