/*
 * Passes four kinds of record calls to the ServletProbe held in indexDispatcher, skipping them
 * while the field is null and handing any Throwable from the call to handleThrowable.
 */
package com.zendeno.agent.probe.builtin;

/**
 * The hooks of the servlet probe.
 */
public class IndexHooks {
    public static ServletProbe indexDispatcher;

    public static void record(Class clazz, Object arg) throws Throwable {
        ServletProbe indexDispatcher = IndexHooks.indexDispatcher;
        if (indexDispatcher == null) return;
        try { indexDispatcher.record(clazz, arg); } catch (Throwable t) { indexDispatcher.handleThrowable(t); }
    }

    /**
     * index is a primitive int, so unlike the Object arguments it can never be null.
     */
    public static void recordIndex(Class clazz, Object arg, int index) throws Throwable {
        ServletProbe indexDispatcher = IndexHooks.indexDispatcher;
        if (indexDispatcher == null) return;
        try { indexDispatcher.recordIndex(clazz, arg, index); } catch (Throwable t) { indexDispatcher.handleThrowable(t); }
    }

    public static void recordValue(Class clazz, Object arg, Object value) throws Throwable {
        ServletProbe indexDispatcher = IndexHooks.indexDispatcher;
        if (indexDispatcher == null) return;
        try { indexDispatcher.recordValue(clazz, arg, value); } catch (Throwable t) { indexDispatcher.handleThrowable(t); }
    }

    /**
     * As in ErrorHooks, the catch variable is t2 so it does not clash with the error t being
     * recorded.
     */
    public static void recordError(Throwable t, Class clazz, Object arg) throws Throwable {
        ServletProbe indexDispatcher = IndexHooks.indexDispatcher;
        if (indexDispatcher == null) return;
        try { indexDispatcher.recordError(t, clazz, arg); } catch (Throwable t2) { indexDispatcher.handleThrowable(t2); }
    }
}
