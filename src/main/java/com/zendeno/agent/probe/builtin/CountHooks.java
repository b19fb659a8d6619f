/*
 * Static entry points that forward to the CountDispatcher held in countDispatcher, and do nothing
 * until that field is set. Each hook fixes code 1 or 0. Hooks that take arg call enterExecute, and
 * hooks without it call exitExecute. Any failure in that call goes to the dispatcher's
 * handleThrowable.
 */
package com.zendeno.agent.probe.builtin;

/**
 * The hooks of the Cassandra probe's execute methods.
 */
public class CountHooks {
    public static CountDispatcher countDispatcher;

    public static void enterCount(Class clazz, Object methodName, Object arg) throws Throwable {
        // Codes 1 and 0 select one of the two execute methods, as in PM36JpTarget; enterExecute and
        // exitExecute of one pair must get the same code.
        CountDispatcher countDispatcher = CountHooks.countDispatcher;
        if (countDispatcher == null) return;
        try { countDispatcher.enterExecute(1, clazz, methodName, arg); } catch (Throwable t) { countDispatcher.handleThrowable(t); }
    }

    public static void enterCountSimple(Class clazz, Object methodName) throws Throwable {
        CountDispatcher countDispatcher = CountHooks.countDispatcher;
        if (countDispatcher == null) return;
        try { countDispatcher.exitExecute(1, clazz, methodName); } catch (Throwable t) { countDispatcher.handleThrowable(t); }
    }

    /**
     * Example: exitCount(c, m, a) calls enterExecute(0, c, m, a), so the two hooks that take arg
     * both reach enterExecute and differ only in the code.
     */
    public static void exitCount(Class clazz, Object methodName, Object arg) throws Throwable {
        CountDispatcher countDispatcher = CountHooks.countDispatcher;
        if (countDispatcher == null) return;
        try { countDispatcher.enterExecute(0, clazz, methodName, arg); } catch (Throwable t) { countDispatcher.handleThrowable(t); }
    }

    public static void exitCountSimple(Class clazz, Object methodName) throws Throwable {
        CountDispatcher countDispatcher = CountHooks.countDispatcher;
        if (countDispatcher == null) return;
        try { countDispatcher.exitExecute(0, clazz, methodName); } catch (Throwable t) { countDispatcher.handleThrowable(t); }
    }
}
