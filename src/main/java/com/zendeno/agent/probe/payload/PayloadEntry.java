package com.zendeno.agent.probe.payload;

/**
 * A copy of a payload, with its type, that collected payloads are merged into.
 */
public class PayloadEntry extends BasePayloadInfo {
    private final int type;

    public PayloadEntry(BasePayloadInfo payload) {
        super(payload.getDescriptor());
        this.type = payload.getType();
        this.callTreeId = payload.getCallTreeId();
        this.threadManagerId = payload.getThreadManagerId();
        this.count = payload.getCount();
        initTime(payload);
    }

    @Override
    public int getType() {
        return type;
    }
}
