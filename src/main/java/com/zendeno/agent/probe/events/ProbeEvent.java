package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.api.agent.probe.InterceptorContext;

/**
 * One recorded operation of a probe: its payload, its type and its description.
 */
public class ProbeEvent {
    private final BasePayloadInfo payload;
    private final int type;
    private String description;
    private EventPayloadInfo[] eventPayloads;

    public ProbeEvent(BasePayloadInfo payload, int type) {
        this.payload = payload;
        this.type = type;
    }

    public void setDescription(InterceptorContext context, String description) {
        this.description = description;
    }

    public BasePayloadInfo getPayload() {
        return payload;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The payloads shown with the event, for example the JDBC statements of a JPA operation.
     */
    public void setEventPayloads(EventPayloadInfo[] eventPayloads) {
        this.eventPayloads = eventPayloads;
    }

    public EventPayloadInfo[] getEventPayloads() {
        return eventPayloads;
    }
}
