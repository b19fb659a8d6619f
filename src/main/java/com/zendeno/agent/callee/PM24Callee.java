/*
 * Forwards HTTP client hooks to the HttpClientProbe in the static probe field, letting the probe
 * wrap Supplier and Consumer values or inspect a request; a null probe or a failure in the probe
 * leaves each value unchanged.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.httpclient.HttpClientProbe;

public final class PM24Callee {

    public static com.zendeno.agent.probe.httpclient.HttpClientProbe probe;

    /**
     * Returns the probe's wrapper of the Supplier, or the original Supplier if the probe is null
     * or throws.
     */
    public static java.util.function.Supplier __ejt_i_patch_webfluxApacheConnect(Class clazz, java.util.function.Supplier returnValue) throws Throwable {
        HttpClientProbe probe = PM24Callee.probe;
        if (probe == null) {
            return returnValue;
        }
        try {
            return probe.wrapCurrentSupplier(clazz, returnValue);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
        return returnValue;
    }

    public static java.util.function.Supplier __ejt_i_patch_webfluxExchange(Class clazz, java.util.function.Supplier returnValue) throws Throwable {
        HttpClientProbe probe = PM24Callee.probe;
        if (probe == null) {
            return returnValue;
        }
        try {
            return probe.wrapDeferredSupplier(clazz, returnValue);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
        return returnValue;
    }

    /**
     * _this is cast to HttpRequestAccessor inside the try, so a receiver of another type ends in
     * handleThrowable.
     */
    public static void __ejt_i_enter_reactorConnect(Class clazz, Object _this, Object arg) throws Throwable {
        HttpClientProbe probe = PM24Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.intercept(clazz, (com.zendeno.agent.probe.httpclient.HttpRequestAccessor)_this, arg);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Same fallback as the Supplier hooks: the original Consumer comes back when the probe is null
     * or throws.
     */
    public static java.util.function.Consumer __ejt_i_patch_webfluxApacheExecute(Class clazz, java.util.function.Consumer returnValue) throws Throwable {
        HttpClientProbe probe = PM24Callee.probe;
        if (probe == null) {
            return returnValue;
        }
        try {
            return probe.wrapConsumer(clazz, returnValue);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
        return returnValue;
    }
}
