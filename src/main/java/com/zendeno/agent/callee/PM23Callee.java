/*
 * Forwards Exchange-related HTTP client hooks to the ExchangeProbe held in the static probe field,
 * with the same read-once, null-means-off, catch-and-report pattern as PM22Callee. Most hooks cast
 * the receiver to Exchange before delegating; because the cast sits inside the try, a receiver of
 * another type is reported through handleThrowable rather than thrown. Value-returning hooks hand
 * back what the probe returns or, when the probe is null or fails, one of their own arguments
 * unchanged.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.integration.httpclient.ExchangeProbe;

public final class PM23Callee {

    /**
     * Null until assigned; while it is null each hook returns at once, passing back its fallback
     * argument where it has a return value.
     */
    public static com.zendeno.agent.probe.integration.httpclient.ExchangeProbe probe;

    /**
     * Returns the probe's replacement for arg1, or arg1 itself on a null probe or failure;
     * __clazz__ is forwarded as the last argument.
     */
    public static Object __ejt_i_enter_exchangeProduceRequest(Class clazz, Object _this, Object arg1, Object arg2, Class __clazz__) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return arg1;
        }
        try {
            return probe.produceRequest(clazz, (com.zendeno.agent.probe.integration.httpclient.Exchange)_this, arg1, arg2, __clazz__);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
        return arg1;
    }

    /**
     * release and releaseResources pass _this uncast, unlike the Exchange-typed hooks, so they do
     * not require the receiver to be an Exchange.
     */
    public static void __ejt_i_enter_release(Class clazz, Object _this) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.release(clazz, _this);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Forwards three arguments but returns nothing, so unlike the produce and execute hooks the
     * probe cannot replace any of them.
     */
    public static void __ejt_i_enter_consumeResponse(Class clazz, Object _this, Object arg1, Object arg2, Object arg3) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.consumeResponse(clazz, (com.zendeno.agent.probe.integration.httpclient.Exchange)_this, arg1, arg2, arg3);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    public static Object __ejt_i_enter_asyncExecuteExchange(Class clazz, Object _this, Object arg1, Object arg2, Class __clazz__) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return arg1;
        }
        try {
            return probe.asyncExecuteExchange(clazz, (com.zendeno.agent.probe.integration.httpclient.Exchange)_this, arg1, arg2, __clazz__);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
        return arg1;
    }

    public static Object __ejt_i_enter_channelSendRequest(Class clazz, Object _this, Object arg1, Object arg2, Class __clazz__) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return arg1;
        }
        try {
            return probe.channelSendRequest(clazz, (com.zendeno.agent.probe.integration.httpclient.Exchange)_this, arg1, arg2, __clazz__);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
        return arg1;
    }

    /**
     * Same Runnable substitution as PM22Callee's fluent hook, delegating to ExchangeProbe instead.
     */
    public static Runnable __ejt_i_patch_fluent(Class clazz, Runnable returnValue) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return returnValue;
        }
        try {
            return probe.fluent(clazz, returnValue);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
        return returnValue;
    }

    public static Object __ejt_i_enter_asyncExecuteConsumer(Class clazz, Object _this, Object arg1, Object arg2, Class __clazz__) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return arg1;
        }
        try {
            return probe.asyncExecuteConsumer(clazz, (com.zendeno.agent.probe.integration.httpclient.Exchange)_this, arg1, arg2, __clazz__);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
        return arg1;
    }

    /**
     * Casts arg to Exception inside the try, so a non-Exception argument is reported via
     * handleThrowable.
     */
    public static void __ejt_i_enter_failed(Class clazz, Object _this, Object arg) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.failed(clazz, _this, (Exception)arg);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Takes three arguments plus __clazz__ yet still falls back to arg1, unlike execute below,
     * which falls back to arg2.
     */
    public static Object __ejt_i_enter_asyncExecuteProducer(Class clazz, Object _this, Object arg1, Object arg2, Object arg3, Class __clazz__) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return arg1;
        }
        try {
            return probe.asyncExecuteProducer(clazz, (com.zendeno.agent.probe.integration.httpclient.Exchange)_this, arg1, arg2, arg3, __clazz__);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
        return arg1;
    }

    /**
     * The fallback here is arg2, not arg1: called with (a, b, c) and no probe, this returns b, so
     * the caller's value on fallback is the second argument.
     */
    public static Object __ejt_i_enter_execute(Class clazz, Object _this, Object arg1, Object arg2, Object arg3, Class __clazz__) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return arg2;
        }
        try {
            return probe.execute(clazz, (com.zendeno.agent.probe.integration.httpclient.Exchange)_this, arg1, arg2, arg3, __clazz__);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
        return arg2;
    }

    /**
     * The exception and exit hooks for execute pass the exception or result first, then the class,
     * then the receiver cast to Exchange.
     */
    public static void __ejt_i_exception_execute(Throwable exception, Class clazz, Object _this) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.executeFailed(exception, clazz, (com.zendeno.agent.probe.integration.httpclient.Exchange)_this);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_execute(Object returnValue, Class clazz, Object _this) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.executeExit(returnValue, clazz, (com.zendeno.agent.probe.integration.httpclient.Exchange)_this);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Same arg1 fallback as the other Exchange-typed hooks that return a value.
     */
    public static Object __ejt_i_enter_internalExecuteExchange(Class clazz, Object _this, Object arg1, Object arg2, Class __clazz__) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return arg1;
        }
        try {
            return probe.internalExecuteExchange(clazz, (com.zendeno.agent.probe.integration.httpclient.Exchange)_this, arg1, arg2, __clazz__);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
        return arg1;
    }

    public static void __ejt_i_enter_releaseResources(Class clazz, Object _this) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.releaseResources(clazz, _this);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    public static Object __ejt_i_enter_producerSendRequest(Class clazz, Object _this, Object arg1, Object arg2, Class __clazz__) throws Throwable {
        ExchangeProbe probe = PM23Callee.probe;
        if (probe == null) {
            return arg1;
        }
        try {
            return probe.producerSendRequest(clazz, (com.zendeno.agent.probe.integration.httpclient.Exchange)_this, arg1, arg2, __clazz__);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
        return arg1;
    }
}
