/*
 * Forwards six kinds of calls to the JndiProbe held in errorDispatcher, each going to the
 * dispatcher method of the same name with its arguments unchanged. Every hook reads the field once
 * and returns at once while it is null. It routes any Throwable from the forwarded call to
 * handleThrowable, and because the hooks declare throws Throwable, anything handleThrowable throws
 * leaves the hook.
 */
package com.zendeno.agent.probe.builtin;

/**
 * The hooks of the JNDI probe.
 */
public class ErrorHooks {
    public static JndiProbe errorDispatcher;

    public static void dispatchSimple(Class clazz, Object arg) throws Throwable {
        JndiProbe errorDispatcher = ErrorHooks.errorDispatcher;
        if (errorDispatcher == null) return;
        try { errorDispatcher.dispatchSimple(clazz, arg); } catch (Throwable t) { errorDispatcher.handleThrowable(t); }
    }

    public static void dispatchWithArgs(Class clazz, Object arg1, Object arg2, Object arg3) throws Throwable {
        JndiProbe errorDispatcher = ErrorHooks.errorDispatcher;
        if (errorDispatcher == null) return;
        try { errorDispatcher.dispatchWithArgs(clazz, arg1, arg2, arg3); } catch (Throwable t) { errorDispatcher.handleThrowable(t); }
    }

    public static void dispatchWithResult(Class clazz, Object arg1, Object arg2) throws Throwable {
        JndiProbe errorDispatcher = ErrorHooks.errorDispatcher;
        if (errorDispatcher == null) return;
        try { errorDispatcher.dispatchWithResult(clazz, arg1, arg2); } catch (Throwable t) { errorDispatcher.handleThrowable(t); }
    }

    public static void dispatchExit(Class clazz, Object arg) throws Throwable {
        JndiProbe errorDispatcher = ErrorHooks.errorDispatcher;
        if (errorDispatcher == null) return;
        try { errorDispatcher.dispatchExit(clazz, arg); } catch (Throwable t) { errorDispatcher.handleThrowable(t); }
    }

    /**
     * The caught failure is named t2 because Java does not allow a catch parameter to reuse the
     * name of the parameter t. That parameter is the error being reported, and it is passed on
     * unchanged.
     */
    public static void handleError(Throwable t, Class clazz, Object arg) throws Throwable {
        JndiProbe errorDispatcher = ErrorHooks.errorDispatcher;
        if (errorDispatcher == null) return;
        try { errorDispatcher.handleError(t, clazz, arg); } catch (Throwable t2) { errorDispatcher.handleThrowable(t2); }
    }

    public static void handleErrorExit(Throwable t, Class clazz, Object arg) throws Throwable {
        JndiProbe errorDispatcher = ErrorHooks.errorDispatcher;
        if (errorDispatcher == null) return;
        try { errorDispatcher.handleErrorExit(t, clazz, arg); } catch (Throwable t2) { errorDispatcher.handleThrowable(t2); }
    }
}
