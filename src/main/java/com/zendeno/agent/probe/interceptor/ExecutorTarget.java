/*
 * Static entry points that forward enter and exit events to a shared InterceptorHandler. Each
 * method reads the static probe field once and returns if it is null. Otherwise it calls the
 * same-named handler method and passes any Throwable from that call to handleThrowable. call,
 * schedule, execute, submit, displayExec, dispatchInvocationEvent, repeat, run and invokeMany each
 * have both an enter and an exit method. start has only an enter method, and initInvocationEvent
 * only an exit method. The enter methods that take a third argument pass it unchanged, except
 * invokeMany, which casts it to Collection.
 */
package com.zendeno.agent.probe.interceptor;

import java.util.Collection;

public class ExecutorTarget {

    /**
     * Shared by every method; while it is null, each call is a no-op.
     */
    public static InterceptorHandler probe;

    public static void __ejt_i_enter_call(Class clazz, Object obj) throws Throwable {
        // A local snapshot keeps the null check and the calls below on one instance if the field
        // changes on another thread.
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterCall(clazz, obj);
        } catch (Throwable t) {
            // If handleThrowable rethrows, the exception reaches the caller; the throws Throwable
            // clause allows that.
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_call(Class clazz, Object obj) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitCall(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The third argument goes to enterSchedule untouched; the exit counterpart receives only the
     * class and object.
     */
    public static void __ejt_i_enter_schedule(Class clazz, Object obj, Object callee) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterSchedule(clazz, obj, callee);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_schedule(Class clazz, Object obj) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitSchedule(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Same three-argument shape as schedule and submit; pairs with __ejt_i_exit_execute.
     */
    public static void __ejt_i_enter_execute(Class clazz, Object obj, Object callee) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterExecute(clazz, obj, callee);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execute(Class clazz, Object obj) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitExecute(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_submit(Class clazz, Object obj, Object callee) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterSubmit(clazz, obj, callee);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_submit(Class clazz, Object obj) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitSubmit(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Unlike the others, start has no matching exit method here.
     */
    public static void __ejt_i_enter_start(Class clazz, Object obj) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterStart(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Pairs with __ejt_i_exit_displayExec; the third argument is passed through without a cast.
     */
    public static void __ejt_i_enter_displayExec(Class clazz, Object obj, Object callee) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterDisplayExec(clazz, obj, callee);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_displayExec(Class clazz, Object obj) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitDisplayExec(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Takes only the class and object, like the run and call methods.
     */
    public static void __ejt_i_enter_dispatchInvocationEvent(Class clazz, Object obj) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterDispatchInvocationEvent(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_dispatchInvocationEvent(Class clazz, Object obj) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitDispatchInvocationEvent(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Three-argument enter method; its exit counterpart follows.
     */
    public static void __ejt_i_enter_repeat(Class clazz, Object obj, Object callee) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterRepeat(clazz, obj, callee);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_repeat(Class clazz, Object obj) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitRepeat(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_run(Class clazz, Object obj) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterRun(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_run(Class clazz, Object obj) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitRun(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_invokeMany(Class clazz, Object obj, Object callee) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // A third argument that is not a Collection raises ClassCastException, which is caught
            // and handed to handleThrowable rather than reaching enterInvokeMany.
            probe.enterInvokeMany(clazz, obj, (Collection) callee);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_invokeMany(Class clazz, Object obj) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitInvokeMany(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Exit-only method: there is no enter counterpart for initInvocationEvent.
     */
    public static void __ejt_i_exit_initInvocationEvent(Class clazz, Object obj) throws Throwable {
        InterceptorHandler probe = ExecutorTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitInitInvocationEvent(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

}
