/*
 * Probe that records JPA entity operations, queries and statement batches per thread. Each
 * thread's ThreadState holds the timed load or query, the current entity operation, the active
 * batch, an origin stack and entity operations awaiting a batch. recordPayload attaches each
 * payload to the first live target among the batch, the current operation and the timed operation.
 * Entity operations wait in pendingOperations until endOperation splits the batch time evenly over
 * the batch's entities and emits one event per entity; endCurrentOperation emits the thread's own
 * operation.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.events.EventPayloadInfo;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.context.PayloadThreadLocal;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.PayloadEntry;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.Origin;
import com.google.common.collect.MapMaker;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class JpaProbe extends BaseProbe {
    /**
     * Operation type codes; each is the index of its name in the customTypeNames array of
     * getMetaData, e.g. INSERT = 6 is "Insert".
     */
    public static final int QUERY = 0;
    public static final int SQL_QUERY = 1;
    public static final int CRITERIA = 2;
    public static final int FILTER = 3;
    public static final int GET = 4;
    public static final int REMOVE = 5;
    public static final int INSERT = 6;
    public static final int UPDATE = 7;
    public static final int COLLECTION_REMOVE = 8;
    public static final int COLLECTION_UPDATE = 9;

    /**
     * Static so that JpaOperationPayload can name operations; each constructor overwrites it with
     * its own metaData.
     */
    static MetaDataImpl sharedMetaData;
    private ThreadLocal threadState = new ProbeStateLocal(this);
    /**
     * Entity to its deferred JpaOperationPayload; Guava's weakKeys compares keys by identity and
     * does not keep entities alive.
     */
    ConcurrentMap pendingOperations = new MapMaker().weakKeys().makeMap();
    /**
     * Object to the Origin where it became known; pushOrigin and startDeferredOperation read it.
     */
    ConcurrentMap originsByObject = new MapMaker().weakKeys().makeMap();
    ConcurrentMap tagsByObject = new MapMaker().weakKeys().makeMap();
    /**
     * Nesting of the timed operations (loads and queries) of a thread, shared by the interceptors,
     * which weave some methods twice: only the outermost one is recorded.
     */
    final PayloadThreadLocal timedOperations = new PayloadThreadLocal();

    public JpaProbe() {
        sharedMetaData = metaData;
    }

    /**
     * Invalid payloads are dropped. Each target gets a PayloadEntry, plus an EventPayloadInfo of
     * the given operation type when event payloads are enabled.
     */
    public void recordPayload(BasePayloadInfo origin, int operation) {
        if (!origin.isInvalid()) {
            BatchPayloadInfo batch = getThreadState().batch;
            if (batch.active) {
                PayloadEntry entry = new PayloadEntry(origin);
                batch.addSecondaryPayload(entry);
                if (contextImpl.isEventPayloadsEnabled()) {
                    EventPayloadInfo eventPayload = new EventPayloadInfo(operation, origin);
                    batch.addEventPayload(eventPayload);
                }
            } else {
                OperationSlot slot = getThreadState().current;
                if (slot.operation != null) {
                    PayloadEntry entry = new PayloadEntry(origin);
                    slot.operation.addSecondary(entry);
                    if (contextImpl.isEventPayloadsEnabled()) {
                        EventPayloadInfo eventPayload = new EventPayloadInfo(operation, origin);
                        slot.operation.addEntry(eventPayload);
                    }
                } else {
                    TimingState timing = getThreadState().timing;
                    // While a nested timing span runs, nothing is attached, because
                    // finishOperationTiming subtracts that span from the operation.
                    if (timing.operation != null && !timing.running) {
                        PayloadEntry entry = new PayloadEntry(origin);
                        timing.operation.addSecondary(entry);
                        if (contextImpl.isEventPayloadsEnabled()) {
                            EventPayloadInfo eventPayload = new EventPayloadInfo(operation, origin);
                            timing.operation.addEntry(eventPayload);
                        }
                    }
                }
            }
        }
    }

    public ProbeMetaData getMetaData() {
        MetaDataImpl m = (MetaDataImpl) ProbeMetaData.create("JPA/Hibernate")
            .payload(true)
            .events(true)
            .telemetry(true)
        ;
        m.deferredOperations(true);
        m.secondaryPayloads(true);
        m.startTelemetryGroup("Entity Operation Count", true, "op", true);
        // Count telemetries cover the listed types, e.g. Queries counts GET, QUERY and CRITERIA,
        // while the average duration covers only QUERY and CRITERIA.
        m.addCountTelemetry("Entity Operations", new int [] {REMOVE, INSERT, UPDATE}, "eo", false);
        m.addCountTelemetry("Collection Operations", new int [] {COLLECTION_REMOVE, COLLECTION_UPDATE}, "co", false);
        m.startTelemetryGroup("Query Count");
        m.addCountTelemetry("Queries", new int [] {GET, QUERY, CRITERIA}, "qu", true);
        m.startTelemetryGroup("Query Duration");
        m.addAverageDurationTelemetry("Average Query Duration", new int [] {QUERY, CRITERIA}, "ad", true);
        m.customTypeNames(new String [] {"Query", "SQL Query", "Criteria", "Filter", "Get", "Remove", "Insert",
            "Update", "Collection remove", "Collection update"});
        m.formatPayloadOperation(true);
        return m;
    }

    /**
     * At depth 0 this starts a batch over the operations collected under currentEntity, removing
     * them from the map so they are not batched twice. With nothing collected, entities is null
     * and endOperation shares nothing out. A nested call only raises depth, so it leaves the outer
     * batch intact.
     */
    void flushDeferredEntries(ProbeContext2 origin, ThreadState state, Object currentEntity, boolean recordAll) {
        BatchPayloadInfo batch = state.batch;
        if (batch.depth == 0) {
            Map goodEntries = (Map) state.entityOperations.remove(currentEntity);
            batch.beginBatch(origin, goodEntries != null ? goodEntries.values() : null, recordAll);
        } else {
            ++batch.depth;
        }
    }

    void removeEntityMap(Object entity) {
        getThreadState().entityOperations.remove(entity);
    }

    /**
     * Keys the identity map by itself, so the same state added twice counts once. A null state
     * falls back to the current slot's entity. Marking the slot dirty stops endCurrentOperation
     * from emitting it, leaving the emit to the batch.
     */
    void addToEntityMap(Object entity, Object state) {
        ThreadState threadState = getThreadState();
        OperationSlot slot = threadState.current;
        if (state == null) {
            state = slot.entity;
        }
        slot.dirty = true;
        if (state != null) {
            Map entities = threadState.entityOperations;
            Map goodEntries = (Map) entities.get(entity);
            if (goodEntries == null) {
                entities.put(entity, goodEntries = new IdentityHashMap());
            }
            goodEntries.put(state, state);
        }
    }

    /**
     * Unwinds one level of a failed batch without sharing out time, and never drops below 0.
     */
    void exitDepth(ThreadState state) {
        BatchPayloadInfo batch = state.batch;
        if (batch.depth > 0) {
            --batch.depth;
        }
    }

    void endOperation(ThreadState threadState, InterceptorContext context) {
        try {
            BatchPayloadInfo batch = threadState.batch;
            if (batch.depth > 0) {
                --batch.depth;
            }
            // only the outermost batch distributes its time over the batched entities
            if (batch.depth == 0) {
                OperationSlot slot = threadState.current;
                Object currentEntity = slot.entity;
                // With no batched entities, the current operation keeps only its own time.
                if (batch.entities != null && batch.entities.size() > 0) {
                    batch.calculateTime(context);
                    // Secondary payloads are copied and scaled for each entity, while event
                    // payloads are scaled in place and the same objects are shared by every
                    // entity.
                    Collection secondaryPayload = copyScaledSecondaryPayloads(batch);
                    Collection eventPayload = null;
                    if (contextImpl.isEventPayloadsEnabled()) {
                        eventPayload = scaleEventPayloads(batch);
                    }
                    // Ends as 1 only if the current entity occurs anywhere in the batch. Clearing
                    // dirty lets endCurrentOperation emit the current operation afterwards.
                    int curEntityHandled = 0;
                    for (Iterator op = batch.entities.iterator(); op.hasNext();) {
                        Object entity = op.next();
                        boolean entityIsCurrent = entity == currentEntity;
                        if (curEntityHandled == 0) {
                            curEntityHandled = entityIsCurrent ? 1 : 0;
                            slot.dirty = false;
                        }
                        // Removing the pending operation means each entity's deferred operation is
                        // emitted at most once.
                        JpaOperationPayload payload = (JpaOperationPayload) pendingOperations.remove(entity);
                        if (payload != null && context.isRecording()) {
                            payload.addSecondaries(secondaryPayload);
                            payload.addEntries(eventPayload);
                            // The current entity's operation is skipped here; endCurrentOperation
                            // emits it later. Any other entity gets an equal share, e.g. 1/4 of
                            // the batch time with 4 entities.
                            if (!entityIsCurrent) {
                                payload.addTime(batch, 1.0 / batch.entities.size());
                                payload = (JpaOperationPayload) payload.clone();
                                emitOperationEvent(payload);
                            }
                        }
                    }
                    // the current operation gets the share of the batch that was not handed out to other entities
                    BasePayloadInfo origin = slot.operation;
                    if (origin != null) {
                        // Example: with 4 entities including the current one, the current
                        // operation gets 1/4 of the batch time. If the current entity is not in
                        // the batch, it gets the full time.
                        origin.addTime(batch, curEntityHandled != 0 ?
                            1.0 / batch.entities.size() : 1.0);
                    }
                }
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    /**
     * The event takes the payload's operation type and a copy of its entries, which are then
     * cleared from the payload. The description drops the operation name, since the type already
     * carries it.
     */
    void emitOperationEvent(JpaOperationPayload payload) {
        ProbeEvent event = (ProbeEvent) contextImpl.createCustomEvent(payload, payload.operationType, null);
        if (contextImpl.isEventPayloadsEnabled() && payload.getEntries() != null) {
            event.setEventPayloads((EventPayloadInfo [])
                payload.getEntries().toArray(new EventPayloadInfo [payload.getEntries().size()]));
        }
        payload.clearEntries();
        event.setDescription(contextImpl, payload.getSuffix());
        contextImpl.addEvent(event);
        contextImpl.addPayloadInfo(payload);
    }

    /**
     * Divides each time in place by the entity count, e.g. 40 over 4 entities gives 10. Callers
     * first check that the count is above 0.
     */
    Collection scaleEventPayloads(BatchPayloadInfo batch) {
        Collection payloads = batch.getEventPayloads();
        if (payloads != null) {
            for (Iterator it = payloads.iterator(); it.hasNext();) {
                EventPayloadInfo payload = (EventPayloadInfo) it.next();
                payload.setTime(payload.getTime() / batch.entities.size());
            }
        }
        return payloads;
    }

    /**
     * The batch's own payloads stay untouched. Each copy drops its time and takes 1/n of the
     * source's time, e.g. 80 over 4 entities gives 20, and its count is divided by n in the same
     * way.
     */
    Collection copyScaledSecondaryPayloads(BatchPayloadInfo batch) {
        Collection payloads = batch.getSecondaryPayloads();
        if (payloads != null) {
            List scaledPayloads = new ArrayList(payloads.size());
            for (Iterator it = payloads.iterator(); it.hasNext();) {
                BasePayloadInfo payload = (BasePayloadInfo) it.next();
                BasePayloadInfo scaledPayload = new PayloadEntry(payload);
                scaledPayload.discardTime();
                scaledPayload.addTime(payload, 1.0 / batch.entities.size());
                scaledPayload.setCount(scaledPayload.getCount() / batch.entities.size());
                scaledPayloads.add(scaledPayload);
            }
            payloads = scaledPayloads;
        }
        return payloads;
    }

    /**
     * The state is reset even when nothing is recorded, so the next timed operation starts clean.
     */
    void finishOperationTiming(InterceptorContext context) {
        TimingState state = getThreadState().timing;
        if (contextImpl.isRecording() && state.operation != null) {
            state.operation.calculateTime(context);
            if (state.timing != null) {
                state.operation.substractTime(state.timing);
            }
            emitOperationEvent(state.operation);
        }
        state.reset();
    }

    /**
     * Drops the timed operation without emitting it; endTimedOperation uses this when the method
     * threw.
     */
    void resetTimingState() {
        TimingState state = getThreadState().timing;
        state.reset();
    }

    ThreadState getThreadState() {
        return (ThreadState) threadState.get();
    }

    /**
     * A dirty operation is left for the batch to emit. A clean one is emitted and its pending
     * entry removed, so no later batch emits it again. The slot is always cleared.
     */
    void endCurrentOperation(InterceptorContext context) {
        OperationSlot slot = getThreadState().current;
        if (slot.operation != null) {
            slot.operation.calculateTime(context);
            if (!slot.dirty) {
                if (contextImpl.isRecording()) {
                    emitOperationEvent(slot.operation);
                }
                if (slot.entity != null) {
                    pendingOperations.remove(slot.entity);
                }
            }
        }
        slot.entity = null;
        slot.operation = null;
    }

    /**
     * Discards the current operation and its pending entry without emitting anything.
     */
    void clearCurrentOperation() {
        OperationSlot slot = getThreadState().current;
        if (slot.entity != null) {
            pendingOperations.remove(slot.entity);
        }
        slot.entity = null;
        slot.operation = null;
    }

    public void startTiming(ProbeContext2 origin) {
        getThreadState().timing.start(origin);
    }

    public void stopTiming(InterceptorContext context) {
        getThreadState().timing.stop(context);
    }

    OperationTag removeTag(Object entity) {
        return (OperationTag) tagsByObject.remove(entity);
    }

    /**
     * The pending tag belongs to the thread, and storeTag attaches it to the next stored entity
     * only once.
     */
    void setPendingTag(String tagName, int tagLevel) {
        getThreadState().timing.pendingTag = new OperationTag(tagName, tagLevel);
    }

    void storeTag(Object entity) {
        OperationTag pendingTag = getThreadState().timing.pendingTag;
        if (pendingTag != null) {
            tagsByObject.put(entity, pendingTag);
            getThreadState().timing.pendingTag = null;
        }
    }

    public void clearPendingTag() {
        getThreadState().timing.pendingTag = null;
    }

    /**
     * The origin is the entry itself when it is a NamedOrigin, else the one remembered for it;
     * with no origin nothing happens. With recordAll the payload becomes the thread's current
     * operation with no entity. A non-null currentEntity replaces any earlier pending payload
     * under that key.
     */
    void startDeferredOperation(InterceptorContext context, Object currentEntity, Object entry, int operationType, boolean recordAll) {
        Origin origin;
        if (entry instanceof NamedOrigin) {
            origin = (NamedOrigin) entry;
        } else {
            origin = (Origin) originsByObject.get(entry);
        }
        if (origin != null) {
            ProbeContext2 probeContext = (ProbeContext2) context;
            String suffix = origin instanceof NamedOrigin ? ((NamedOrigin) origin).name : entry.getClass().getName();
            JpaOperationPayload operationPayload = new JpaOperationPayload(probeContext, suffix, operationType, origin);
            operationPayload.setDeferred();
            ProbeHandler.fillTiming(probeContext, operationPayload);
            if (recordAll) {
                getThreadState().current.set(null, operationPayload);
            }
            if (currentEntity != null) {
                pendingOperations.put(currentEntity, operationPayload);
            }
        }
    }

    /**
     * The innermost pushed origin wins over the one derived from the context.
     */
    Origin resolveOrigin(ProbeContext2 context) {
        Origin origin = currentOrigin();
        if (origin == null) {
            origin = ProbeHandler.getOrigin(context);
        }
        return origin;
    }

    /**
     * An unknown object inherits the top origin, and it pushes null when the stack is empty. Every
     * push is thus balanced by popOrigin.
     */
    void pushOrigin(Object object) {
        LinkedList stack = getThreadState().origins;
        if (object instanceof Origin) {
            stack.push((Origin) object);
        } else {
            // unknown objects inherit the enclosing origin
            Origin origin = (Origin) originsByObject.get(object);
            stack.push(origin == null && !stack.isEmpty() ? (Origin) stack.peek() : origin);
        }
    }

    void popOrigin() {
        LinkedList origins = getThreadState().origins;
        if (!origins.isEmpty()) {
            origins.pop();
        }
    }

    public Origin currentOrigin() {
        LinkedList origins = getThreadState().origins;
        return !origins.isEmpty() ? (Origin) origins.peek() : null;
    }
}
