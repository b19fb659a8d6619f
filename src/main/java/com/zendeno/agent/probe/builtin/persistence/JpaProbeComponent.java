package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.PayloadHolder;
import com.zendeno.agent.probe.context.PayloadThreadLocal;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.api.agent.probe.InterceptorContext;

/**
 * Base for interceptors that report into one shared JpaProbe.
 */
public abstract class JpaProbeComponent extends AbstractCallProbe {
    static final Class[] CLASSES_NO_PARAMETERS = new Class[0];

    protected final JpaProbe jpaProbe;

    private final PayloadThreadLocal collectionOperations = new PayloadThreadLocal();

    public JpaProbeComponent(JpaProbe probe) {
        this.jpaProbe = probe;
    }

    void rememberOrigin(ProbeContext2 context, Object object) {
        jpaProbe.originsByObject.put(object, jpaProbe.resolveOrigin(context));
    }

    /**
     * Where the object became known, else the current origin.
     */
    private Origin originOf(ProbeContext2 context, Object object) {
        Origin origin = (Origin) jpaProbe.originsByObject.get(object);
        return origin != null ? origin : jpaProbe.resolveOrigin(context);
    }

    /**
     * Only the outermost load or query of a thread becomes the timed operation; the JDBC
     * statements it runs are attached to it.
     */
    void startTimedOperation(ProbeContext2 context, int type, String suffix) {
        if (((PayloadHolder) jpaProbe.timedOperations.get()).enter()) {
            JpaOperationPayload payload = new JpaOperationPayload(context, suffix, type, jpaProbe.resolveOrigin(context));
            ProbeHandler.fillTiming(context, payload);
            jpaProbe.getThreadState().timing.operation = payload;
            jpaProbe.timedOperations.setPayload(payload);
        }
    }

    /**
     * The outermost exit emits the timed operation, or drops it when the method threw.
     */
    void endTimedOperation(InterceptorContext context, boolean failed) {
        if (jpaProbe.timedOperations.currentPayload() != null) {
            if (failed) {
                jpaProbe.resetTimingState();
            } else {
                jpaProbe.finishOperationTiming(context);
            }
        }
    }

    /**
     * An entity operation that runs now: it is queued as a deferred operation of the entity, named
     * by its class, from the origin where the entity became known (else the current one), and is
     * the thread's current operation until endCurrentOperation.
     */
    void startEntityOperation(ProbeContext2 context, Object entity, String entityName, int type) {
        jpaProbe.startDeferredOperation(context, entity, new NamedOrigin(originOf(context, entity), entityName), type, false);
        JpaOperationPayload payload = (JpaOperationPayload) jpaProbe.pendingOperations.get(entity);
        if (payload != null) {
            jpaProbe.getThreadState().current.set(entity, payload);
        }
    }

    /**
     * The write of a collection, named by its role (owner class and attribute), timed from here to
     * endCollectionOperation; the outermost one of a thread counts.
     */
    void startCollectionOperation(ProbeContext2 context, Object owner, String role, int type) {
        if (((PayloadHolder) collectionOperations.get()).enter()) {
            JpaOperationPayload payload = new JpaOperationPayload(context, role, type, new NamedOrigin(originOf(context, owner), role));
            collectionOperations.setPayload(ProbeHandler.fillTiming(context, payload));
        }
    }

    void endCollectionOperation(InterceptorContext context, boolean failed) {
        JpaOperationPayload payload = (JpaOperationPayload) collectionOperations.currentPayload();
        if (payload != null && !failed && context.isRecording()) {
            payload.calculateTime(context);
            jpaProbe.emitOperationEvent(payload);
        }
    }

    /**
     * A provider's batch of statements keyed by its holder (the object statements were added to
     * while entity operations ran): while it runs, the statements go to the batch, and its time is
     * split over those entities.
     */
    void beginBatch(Object key) {
        ThreadState threadState = jpaProbe.getThreadState();
        threadState.batch.setActive(true, true);
        jpaProbe.flushDeferredEntries(contextImpl, threadState, key, true);
    }

    void endBatch(InterceptorContext context, boolean failed) {
        ThreadState threadState = jpaProbe.getThreadState();
        if (failed) {
            jpaProbe.exitDepth(threadState);
        } else {
            jpaProbe.endOperation(threadState, context);
        }
        threadState.batch.setActive(false, false);
    }

    /**
     * A public no-argument method of the target, called by name.
     */
    static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method, CLASSES_NO_PARAMETERS).invoke(target);
    }
}
