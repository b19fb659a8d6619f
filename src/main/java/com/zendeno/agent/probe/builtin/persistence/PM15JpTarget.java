/*
 * Static hooks around a Hibernate batch execution: entry, normal exit and exceptional exit each
 * call the matching begin, end or abort method of the interceptor. Any Throwable from that call
 * goes to the interceptor's handleThrowable.
 */
package com.zendeno.agent.probe.builtin.persistence;

/**
 * Static entry points for the batch execution of JDBC statements under Hibernate; each one
 * forwards to the installed interceptor, if any.
 */
public class PM15JpTarget {

    /**
     * Null until assigned; while it is null every hook returns at once.
     */
    public static HibernateBatchInterceptor probe;

    public static void __ejt_i_enter_execBatch(Class nativeCallClass, Object instance) throws Throwable {
        // Read into a local once, so a concurrent reassignment cannot make the null check and the
        // call see different interceptors.
        HibernateBatchInterceptor probe = PM15JpTarget.probe;
        if (probe == null) return;
        try {
            probe.beginRecording(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execBatch(Class nativeCallClass, Object instance) throws Throwable {
        HibernateBatchInterceptor probe = PM15JpTarget.probe;
        if (probe == null) return;
        try {
            probe.endRecording(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execBatch(Throwable throwable, Class nativeCallClass, Object instance) throws Throwable {
        HibernateBatchInterceptor probe = PM15JpTarget.probe;
        if (probe == null) return;
        try {
            probe.abortRecording(throwable, nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
