package com.zendeno.agent.probe.payload;

import com.zendeno.api.agent.probe.PayloadInfo;

/**
 * Payload whose type and memento are fixed per instance. The type feeds equals and hashCode
 * through getType, so it separates otherwise equal payloads.
 */
public class TypedPayloadInfo
extends BasePayloadInfo
implements PayloadInfo {
    private Object memento;
    private int type;

    public TypedPayloadInfo(Object descriptor, Object memento, int type) {
        super(descriptor);
        this.memento = memento;
        this.type = type;
    }

    public TypedPayloadInfo(com.zendeno.agent.probe.context.ProbeContext2 ctx, String payloadDescription, Object memento, int type) {
        super(ctx, payloadDescription);
        this.memento = memento;
        this.type = type;
    }

    @Override
    public Object getMemento() {
        return this.memento;
    }

    @Override
    public void setMemento(Object memento) {
        this.memento = memento;
    }

    @Override
    public int getType() {
        return this.type;
    }
}
