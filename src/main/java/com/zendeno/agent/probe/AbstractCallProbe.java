package com.zendeno.agent.probe;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.context.ProbeState;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.interceptor.InterceptorRecorder;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;

/**
 * Base of the probes that the agent calls. The context is set when the probe is registered; the
 * meta data is read once when the probe is created.
 */
public abstract class AbstractCallProbe implements Probe {
    protected ProbeContext2 contextImpl;
    protected MetaDataImpl metaData;

    protected AbstractCallProbe() {
        metaData = (MetaDataImpl)getMetaData();
    }

    public void setContext(ProbeContext2 contextImpl) {
        this.contextImpl = contextImpl;
    }

    public ProbeMetaData getMetaData() {
        return null;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    public void interceptionEnter(InterceptorContext interceptorContext, Object target, Class cls, String className,
            String methodName, String signature, Object[] params) throws Throwable {
    }

    public void interceptionExit(InterceptorContext interceptorContext, Object target, Class cls, String className,
            String methodName, String signature, Object returnValue) throws Throwable {
    }

    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object target, Class cls,
            String className, String methodName, String signature, Throwable exception) throws Throwable {
    }

    /**
     * Called by the hook classes when the probe fails.
     */
    public void handleThrowable(Throwable t) throws Throwable {
        InterceptorRecorder recorder = getInterceptorRecorder();
        if (recorder != null) {
            recorder.handleThrowable(t);
        } else {
            ProbeHandler.handleThrowable(t);
        }
    }

    protected InterceptorRecorder getInterceptorRecorder() {
        return null;
    }

    /**
     * Call sites are always tracked across threads and JVMs.
     */
    protected boolean isTracking() {
        return true;
    }

    /**
     * Measures the payload's time and records it. A null payload is ignored.
     */
    protected void recordPayload(BasePayloadInfo payload) {
        if (payload != null) {
            payload.calculateTime(contextImpl);
            contextImpl.addPayloadInfo(payload);
        }
    }

    /**
     * Records the payload as recordPayload does, with an event of the given type and description.
     */
    protected void recordPayloadEvent(BasePayloadInfo payload, int type, String description) {
        recordPayload(payload);
        ProbeEvent event = (ProbeEvent) contextImpl.createCustomEvent(payload, type, null);
        event.setDescription(contextImpl, description);
        contextImpl.addEvent(event);
    }

    protected boolean isAnnotatePayload(int type) {
        return false;
    }

    public void setConfiguration(ProbeSettings settings, ProbeState state, boolean initial) {
        if (state != ProbeState.UNCHANGED && contextImpl != null) {
            contextImpl.setEnabledByDefault(state == ProbeState.ENABLED);
        }
    }
}
