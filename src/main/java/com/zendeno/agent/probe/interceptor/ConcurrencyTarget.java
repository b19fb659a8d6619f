/*
 * Static entry points that each forward one event to a shared SwtDisplayInterceptor. Every method
 * follows the same pattern. It reads the static probe field once into a local and returns quietly
 * if no probe is installed. Otherwise it calls one matching probe method and passes any Throwable
 * from that call to the probe's handleThrowable. The two error variants take the thrown Throwable
 * as their first argument, ahead of the class and object.
 */
package com.zendeno.agent.probe.interceptor;

public class ConcurrencyTarget {

    /**
     * Read by every method here; while it is null, all of them return without doing anything.
     */
    public static SwtDisplayInterceptor probe;

    public static void exitTaskStart(Class clazz, Object obj) throws Throwable {
        // Copying the field to a local means the null check and both calls below use the same
        // instance, even if the field is reassigned concurrently.
        SwtDisplayInterceptor probe = ConcurrencyTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.registerThreadStart(clazz, obj);
        } catch (Throwable t) {
            // Anything handleThrowable itself throws escapes to the caller, which the throws
            // Throwable clause permits.
            probe.handleThrowable(t);
        }
    }

    public static void enterTaskStart(Class clazz, Object obj, Object callee) throws Throwable {
        SwtDisplayInterceptor probe = ConcurrencyTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // obj is cast to Thread and callee to String, so an argument of another type raises
            // ClassCastException, which the catch passes to handleThrowable.
            probe.nameThread(clazz, (Thread) obj, (String) callee);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void enterTaskRun(Class clazz, Object obj) throws Throwable {
        SwtDisplayInterceptor probe = ConcurrencyTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.overrideThreadStatus(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void exitTaskRun(Class clazz, Object obj) throws Throwable {
        SwtDisplayInterceptor probe = ConcurrencyTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.resetThreadStatus(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void recordTaskFailure(Throwable t, Class clazz, Object obj) throws Throwable {
        SwtDisplayInterceptor probe = ConcurrencyTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // The Throwable that ended the task comes first here, unlike the success-path methods,
            // which take only the class and object.
            probe.resetThreadStatusOnError(t, clazz, obj);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    public static void enterTaskEnd(Class clazz, Object obj) throws Throwable {
        SwtDisplayInterceptor probe = ConcurrencyTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterSleep(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void exitTaskEnd(Class clazz, Object obj) throws Throwable {
        SwtDisplayInterceptor probe = ConcurrencyTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitSleep(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }

    }

    public static void recordTaskError(Throwable t, Class clazz, Object obj) throws Throwable {
        SwtDisplayInterceptor probe = ConcurrencyTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // Any exception from exitSleepOnError goes to handleThrowable, not the original t,
            // which is only passed in as data.
            probe.exitSleepOnError(t, clazz, obj);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

}
