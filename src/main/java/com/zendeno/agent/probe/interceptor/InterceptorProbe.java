/*
 * Base for interceptor probes that supplies the InterceptorRecorder read by AbstractCallProbe.
 * Each instance starts with a DefaultInterceptorRecorder bound to itself, and interceptorRecorder
 * can replace it fluently.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.probe.AbstractCallProbe;

public abstract class InterceptorProbe extends AbstractCallProbe {

    private InterceptorRecorder interceptorRecorder = new DefaultInterceptorRecorder(this);

    public InterceptorProbe() {
    }

    public InterceptorProbe interceptorRecorder(InterceptorRecorder interceptorRecorder) {
        this.interceptorRecorder = interceptorRecorder;
        return this;
    }

    @Override
    protected InterceptorRecorder getInterceptorRecorder() {
        return interceptorRecorder;
    }
}
