package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * A payload shown with an event, for example a JDBC statement run by a JPA operation: its
 * operation type, its description and its total time.
 */
public class EventPayloadInfo {
    private final int type;
    private final String description;
    private final boolean invalid;
    private long time;

    public EventPayloadInfo(int type, BasePayloadInfo payload) {
        this.type = type;
        description = payload.getDescription();
        invalid = payload.isInvalid();
        time = payload.getTime(4);
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
