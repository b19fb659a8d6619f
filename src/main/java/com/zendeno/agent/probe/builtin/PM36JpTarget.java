/*
 * Static hooks that forward enter and exit events of two execute variants, numbered 0 and 1, to
 * the CountDispatcher in the static probe field. They do nothing while that field is null and hand
 * any Throwable from the dispatcher to its handleThrowable.
 */
package com.zendeno.agent.probe.builtin;

public class PM36JpTarget {
    public static CountDispatcher probe;

    public PM36JpTarget() {
        super();
    }

    public static void __ejt_i_enter_execute_1(Class clazz, Object instance, Object param) throws Throwable {
        CountDispatcher probe = PM36JpTarget.probe;
        if (probe == null) return;
        try {
            // The variant number goes first. Both hooks of variant 1 pass 1, and both hooks of
            // variant 0 pass 0, so the dispatcher can match each exit to its enter by that number.
            probe.enterExecute(1, clazz, instance, param);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_execute_1(Class clazz, Object instance) throws Throwable {
        CountDispatcher probe = PM36JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitExecute(1, clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_execute_0(Class clazz, Object instance, Object param) throws Throwable {
        CountDispatcher probe = PM36JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterExecute(0, clazz, instance, param);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_execute_0(Class clazz, Object instance) throws Throwable {
        CountDispatcher probe = PM36JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitExecute(0, clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }
}
