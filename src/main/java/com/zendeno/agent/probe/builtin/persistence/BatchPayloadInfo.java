/*
 * Per-thread batch record: the entities whose deferred operations share the batch time, plus the
 * secondary and event payloads that JpaProbe.recordPayload collects while active is true.
 * beginBatch clears both lists, starts the timing and sets depth to 1, while nested batches only
 * raise depth. setActive(false, ...) wipes the lists, entities and depth so the next batch starts
 * empty.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.events.EventPayloadInfo;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.PayloadEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class BatchPayloadInfo extends BasePayloadInfo {
    Collection entities;
    private List secondaryPayloadList = new ArrayList();
    private List eventPayloads = new ArrayList();
    boolean active = false;
    boolean recordAll;
    /**
     * Nesting of batches: 0 means none was begun, so JpaProbe.flushDeferredEntries starts one;
     * endOperation shares out the time only when depth falls back to 0.
     */
    int depth = 0;

    BatchPayloadInfo() {
        super(null);
    }

    public int getType() {
        return -14;
    }

    public void beginBatch(ProbeContext2 context, Collection batchEntities, boolean recordAll) {
        this.recordAll = recordAll;
        secondaryPayloadList.clear();
        eventPayloads.clear();
        entities = batchEntities;
        ProbeHandler.fillTiming(context, this);
        active = true;
        depth = 1;
    }

    public void setActive(boolean active, boolean recordAll) {
        this.active = active;
        this.recordAll = recordAll;
        if (!active) {
            secondaryPayloadList.clear();
            eventPayloads.clear();
            entities = null;
            depth = 0;
        }
    }

    public void addSecondaryPayload(PayloadEntry payload) {
        secondaryPayloadList.add(payload);
    }

    public Collection getSecondaryPayloads() {
        return secondaryPayloadList;
    }

    public List getEventPayloads() {
        return eventPayloads;
    }

    public void addEventPayload(EventPayloadInfo payload) {
        eventPayloads.add(payload);
    }
}
