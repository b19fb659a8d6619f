package com.zendeno.agent.probe.builtin;

/**
 * 方法计数 Hook
 */
public class CountHooks {
    public static CountDispatcher countDispatcher;

    public static void enterCount(Class clazz, Object methodName, Object arg) throws Throwable {
        // Count hooks send 1 on entry and 0 on exit to the same count method. Keep each pair on
        // those values when adding hooks.
        CountDispatcher countDispatcher = CountHooks.countDispatcher;
        if (countDispatcher == null) return;
        // A failure in count goes to handleThrowable, which the throws clause allows to rethrow.
        try { countDispatcher.count(1, clazz, methodName, arg); } catch (Throwable t) { CountHooks.countDispatcher.handleThrowable(t); }
    }

    public static void enterCountSimple(Class clazz, Object methodName) throws Throwable {
        CountDispatcher countDispatcher = CountHooks.countDispatcher;
        if (countDispatcher == null) return;
        try { countDispatcher.countSimple(1, clazz, methodName); } catch (Throwable t) { CountHooks.countDispatcher.handleThrowable(t); }
    }

    public static void exitCount(Class clazz, Object methodName, Object arg) throws Throwable {
        CountDispatcher countDispatcher = CountHooks.countDispatcher;
        if (countDispatcher == null) return;
        try { countDispatcher.count(0, clazz, methodName, arg); } catch (Throwable t) { CountHooks.countDispatcher.handleThrowable(t); }
    }

    public static void exitCountSimple(Class clazz, Object methodName) throws Throwable {
        CountDispatcher countDispatcher = CountHooks.countDispatcher;
        if (countDispatcher == null) return;
        try { countDispatcher.countSimple(0, clazz, methodName); } catch (Throwable t) { CountHooks.countDispatcher.handleThrowable(t); }
    }
}
