/*
 * Static hook methods that forward enter and exit events to the ProbeDispatcher stored in the
 * static probe field. The events cover handle, getPort, createDispatch, executeHttp, addHeader,
 * the invocation handler and three invoke variants. Every hook follows one pattern: it reads the
 * field into a local, returns at once when the field is null, and otherwise calls one dispatcher
 * method inside a try block. Any Throwable from that call, including a failed cast of an argument,
 * goes to the dispatcher's handleThrowable instead of leaving the hook directly. Clearing probe to
 * null turns every hook into a no-op.
 */
package com.zendeno.agent.probe.builtin;

import java.lang.reflect.Method;

public class PM33JpTarget {
    /**
     * Shared by all hooks; while it is null every hook returns without doing anything, so
     * assigning it is the only setup the class needs.
     */
    public static ProbeDispatcher probe;

    /**
     * Only calls super; every member is static, so instances carry no state.
     */
    public PM33JpTarget() {
        super();
    }

    public static void __ejt_i_exit_getPort(Object result, Class clazz, Object instance, Object param) throws Throwable {
        // Copying the field into a local means the null check and the call below use the same
        // reference, even if another thread reassigns or clears probe in between.
        ProbeDispatcher probe = PM33JpTarget.probe;
        if (probe == null) return;
        try {
            // param is cast to Class inside the try, so a non-Class argument raises a
            // ClassCastException that reaches handleThrowable.
            probe.exitGetPort(result, clazz, instance, (Class)param);
        } catch (Throwable e) {
            // Exceptions from the dispatcher are handed back to it rather than thrown from the
            // hook; only something thrown by handleThrowable itself can escape, which the throws
            // Throwable clause allows.
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_handle(Class clazz, Object instance) throws Throwable {
        ProbeDispatcher probe = PM33JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitHandle(clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_handle(Class clazz, Object instance, Object param) throws Throwable {
        ProbeDispatcher probe = PM33JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterHandle(clazz, instance, param);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_createDispatch(Object result, Class clazz, Object instance) throws Throwable {
        ProbeDispatcher probe = PM33JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitCreateDispatch(result, clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_invoke_invokeAsync(Class clazz, Object instance) throws Throwable {
        ProbeDispatcher probe = PM33JpTarget.probe;
        if (probe == null) return;
        try {
            // The three invoke variants share enterInvoke and exitInvoke and are told apart only
            // by this literal name; the enter and exit hooks of one variant pass the same string.
            probe.enterInvoke("invokeAsync", clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_invoke_invokeAsync(Class clazz, Object instance) throws Throwable {
        ProbeDispatcher probe = PM33JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitInvoke("invokeAsync", clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_executeHttp(Class clazz, Object instance, Object param) throws Throwable {
        ProbeDispatcher probe = PM33JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterExecuteHttp(clazz, instance, param);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_invoke_invokeOneWay(Class clazz, Object instance) throws Throwable {
        ProbeDispatcher probe = PM33JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterInvoke("invokeOneWay", clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_invoke_invokeOneWay(Class clazz, Object instance) throws Throwable {
        ProbeDispatcher probe = PM33JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitInvoke("invokeOneWay", clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_invoke_invoke(Class clazz, Object instance) throws Throwable {
        ProbeDispatcher probe = PM33JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterInvoke("invoke", clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_invoke_invoke(Class clazz, Object instance) throws Throwable {
        ProbeDispatcher probe = PM33JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitInvoke("invoke", clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_addHeader(Class clazz, Object instance) throws Throwable {
        ProbeDispatcher probe = PM33JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterAddHeader(clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_invocationHandler(Class clazz, Object instance, Object param, Object method) throws Throwable {
        ProbeDispatcher probe = PM33JpTarget.probe;
        if (probe == null) return;
        try {
            // As with getPort, the cast to Method happens inside the try, so a wrong argument type
            // is reported through handleThrowable.
            probe.enterInvocationHandler(clazz, instance, param, (Method)method);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_invocationHandler(Class clazz, Object instance) throws Throwable {
        ProbeDispatcher probe = PM33JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitInvocationHandler(clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }
}
