/*
 * Wraps one call probe and a context fixed at construction. When a trigger fires, execute does
 * nothing. TriggerInterceptor's MethodTrigger then calls interceptionEnter on entry, and on exit
 * calls interceptionExit if no exception was thrown, or interceptionExceptionExit if one was.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.api.agent.probe.InterceptorContext;

/**
 * The action of a method-invocation trigger that hands the entry, exit and exception of the
 * intercepted method to an interceptor.
 */
public class InvokeInterceptorAction extends TriggerAction {
    private final AbstractCallProbe interceptor;
    private final InterceptorContext interceptorContext;

    /**
     * With this constructor, the interceptor's callbacks receive a null InterceptorContext.
     */
    public InvokeInterceptorAction(AbstractCallProbe interceptor) {
        this(interceptor, null);
    }

    /**
     * The custom-probe path passes the probe context's dispatcher as the context here.
     */
    public InvokeInterceptorAction(AbstractCallProbe interceptor, InterceptorContext interceptorContext) {
        this.interceptor = interceptor;
        this.interceptorContext = interceptorContext;
    }

    /**
     * Nothing: the interceptor is called around the intercepted method instead.
     */
    @Override
    public void execute() {
    }

    public void interceptionEnter(Object target, Class cls, String className, String methodName, String signature,
                                  Object[] params) throws Throwable {
        // Each of the three forwarders adds the stored context in front of the caller's arguments.
        // Any Throwable from the probe propagates to the trigger.
        interceptor.interceptionEnter(interceptorContext, target, cls, className, methodName, signature, params);
    }

    public void interceptionExit(Object target, Class cls, String className, String methodName, String signature,
                                 Object returnValue) throws Throwable {
        interceptor.interceptionExit(interceptorContext, target, cls, className, methodName, signature, returnValue);
    }

    public void interceptionExceptionExit(Object target, Class cls, String className, String methodName,
                                          String signature, Throwable exception) throws Throwable {
        interceptor.interceptionExceptionExit(interceptorContext, target, cls, className, methodName, signature,
                exception);
    }
}
