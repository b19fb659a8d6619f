/*
 * Routes web service hooks to the ProbeDispatcher held in dispatcher, each hook mapping to one
 * dispatcher method whose name need not match its own, for example onEnter calls enterAddHeader
 * and onExitWithArg calls enterExecuteHttp. The three invoke pairs share enterInvoke and
 * exitInvoke and are told apart only by a string label. Every hook reads the field once, does
 * nothing while it is null and hands any Throwable from the call to handleThrowable.
 */
package com.zendeno.agent.probe.builtin;

import java.lang.reflect.Method;

/**
 * The hooks of the web service probe.
 */
public class InvokeHooks {
    /**
     * Shared by every hook of this class; while it is null each hook returns at once, and this
     * class only reads it.
     */
    public static ProbeDispatcher dispatcher;

    public static void onEnter(Class clazz, Object methodName) throws Throwable {
        ProbeDispatcher dispatcher = InvokeHooks.dispatcher;
        if (dispatcher == null) return;
        try { dispatcher.enterAddHeader(clazz, methodName); } catch (Throwable t) { dispatcher.handleThrowable(t); }
    }

    public static void onExit(Class clazz, Object methodName) throws Throwable {
        ProbeDispatcher dispatcher = InvokeHooks.dispatcher;
        if (dispatcher == null) return;
        try { dispatcher.exitHandle(clazz, methodName); } catch (Throwable t) { dispatcher.handleThrowable(t); }
    }

    public static void onEnterWithArg(Class clazz, Object methodName, Object arg) throws Throwable {
        ProbeDispatcher dispatcher = InvokeHooks.dispatcher;
        if (dispatcher == null) return;
        try { dispatcher.enterHandle(clazz, methodName, arg); } catch (Throwable t) { dispatcher.handleThrowable(t); }
    }

    public static void onExitWithArg(Class clazz, Object methodName, Object arg) throws Throwable {
        ProbeDispatcher dispatcher = InvokeHooks.dispatcher;
        if (dispatcher == null) return;
        try { dispatcher.enterExecuteHttp(clazz, methodName, arg); } catch (Throwable t) { dispatcher.handleThrowable(t); }
    }

    /**
     * method arrives as Object and is cast to Method inside the try. A value that is not a Method
     * therefore reaches handleThrowable as a ClassCastException instead of leaving the hook
     * directly, while null casts without error.
     */
    public static void onCallWithMethod(Class clazz, Object methodName, Object arg, Object method) throws Throwable {
        ProbeDispatcher dispatcher = InvokeHooks.dispatcher;
        if (dispatcher == null) return;
        try { dispatcher.enterInvocationHandler(clazz, methodName, arg, (Method) method); } catch (Throwable t) { dispatcher.handleThrowable(t); }
    }

    /**
     * Unlike most hooks here, methodName comes before clazz. refClass is cast to Class inside the
     * try, with the same ClassCastException handling as onCallWithMethod.
     */
    public static void onCallWithClass(Object methodName, Class clazz, Object arg, Object refClass) throws Throwable {
        ProbeDispatcher dispatcher = InvokeHooks.dispatcher;
        if (dispatcher == null) return;
        try { dispatcher.exitGetPort(methodName, clazz, arg, (Class) refClass); } catch (Throwable t) { dispatcher.handleThrowable(t); }
    }

    /**
     * obj comes first, ahead of clazz and methodName, and is passed on unchanged.
     */
    public static void onCallObject(Object obj, Class clazz, Object methodName) throws Throwable {
        ProbeDispatcher dispatcher = InvokeHooks.dispatcher;
        if (dispatcher == null) return;
        try { dispatcher.exitCreateDispatch(obj, clazz, methodName); } catch (Throwable t) { dispatcher.handleThrowable(t); }
    }

    public static void onReturn(Class clazz, Object methodName) throws Throwable {
        ProbeDispatcher dispatcher = InvokeHooks.dispatcher;
        if (dispatcher == null) return;
        try { dispatcher.exitInvocationHandler(clazz, methodName); } catch (Throwable t) { dispatcher.handleThrowable(t); }
    }

    // The invokeAsync hooks
    public static void onAsyncInvoke(Class clazz, Object methodName) throws Throwable {
        // The literal passed here also appears in onAsyncInvokeExit. Since the shared enterInvoke
        // and exitInvoke see no other difference between the invoke pairs, changing the label
        // means changing it in both hooks.
        ProbeDispatcher dispatcher = InvokeHooks.dispatcher;
        if (dispatcher == null) return;
        try { dispatcher.enterInvoke("invokeAsync", clazz, methodName); } catch (Throwable t) { dispatcher.handleThrowable(t); }
    }

    public static void onAsyncInvokeExit(Class clazz, Object methodName) throws Throwable {
        ProbeDispatcher dispatcher = InvokeHooks.dispatcher;
        if (dispatcher == null) return;
        try { dispatcher.exitInvoke("invokeAsync", clazz, methodName); } catch (Throwable t) { dispatcher.handleThrowable(t); }
    }

    // The invokeOneWay hooks
    public static void onOneWayInvoke(Class clazz, Object methodName) throws Throwable {
        ProbeDispatcher dispatcher = InvokeHooks.dispatcher;
        if (dispatcher == null) return;
        try { dispatcher.enterInvoke("invokeOneWay", clazz, methodName); } catch (Throwable t) { dispatcher.handleThrowable(t); }
    }

    public static void onOneWayExit(Class clazz, Object methodName) throws Throwable {
        ProbeDispatcher dispatcher = InvokeHooks.dispatcher;
        if (dispatcher == null) return;
        try { dispatcher.exitInvoke("invokeOneWay", clazz, methodName); } catch (Throwable t) { dispatcher.handleThrowable(t); }
    }

    // The invoke hooks
    public static void onInvoke(Class clazz, Object methodName) throws Throwable {
        ProbeDispatcher dispatcher = InvokeHooks.dispatcher;
        if (dispatcher == null) return;
        try { dispatcher.enterInvoke("invoke", clazz, methodName); } catch (Throwable t) { dispatcher.handleThrowable(t); }
    }

    public static void onInvokeExit(Class clazz, Object methodName) throws Throwable {
        ProbeDispatcher dispatcher = InvokeHooks.dispatcher;
        if (dispatcher == null) return;
        try { dispatcher.exitInvoke("invoke", clazz, methodName); } catch (Throwable t) { dispatcher.handleThrowable(t); }
    }
}
