/*
 * Static hooks for thread start, thread naming, SWT sleep and plain sleep, each forwarding to the
 * SwtDisplayInterceptor in the static probe field. Each hook reads probe once into a local, does
 * nothing when it is null, and routes any throwable from the call to that interceptor's
 * handleThrowable. The swtSleep and sleep sites each have enter, exit and exception hooks, giving
 * one exit-side call for a normal return and another for a thrown exception.
 */
package com.zendeno.agent.probe.interceptor;

public class PM6JpTarget {
    public static SwtDisplayInterceptor probe;

    public static void __ejt_i_enter_start(Class callerClass, Object systemThread) throws Throwable {
        SwtDisplayInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.registerThreadStart(callerClass, systemThread);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_setName(Class callerClass, Object instance, Object name) throws Throwable {
        SwtDisplayInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            // instance and name are cast to Thread and String inside the try; a value of another
            // type ends in handleThrowable, while null passes both casts.
            tmpProbe.nameThread(callerClass, (Thread) instance, (String) name);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_swtSleep(Class callerClass, Object executor) throws Throwable {
        SwtDisplayInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            // overrideThreadStatus on entry is undone by resetThreadStatus on a normal exit, or by
            // resetThreadStatusOnError when an exception is reported.
            tmpProbe.overrideThreadStatus(callerClass, executor);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_swtSleep(Class callerClass, Object executor) throws Throwable {
        SwtDisplayInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.resetThreadStatus(callerClass, executor);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_swtSleep(Throwable e, Class callerClass, Object executor) throws Throwable {
        SwtDisplayInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            // Exception hooks take the thrown Throwable as their first parameter, ahead of the
            // caller class and executor.
            tmpProbe.resetThreadStatusOnError(e, callerClass, executor);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_sleep(Class sleepCaller, Object millis) throws Throwable {
        SwtDisplayInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.enterSleep(sleepCaller, millis);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_sleep(Class sleepCaller, Object sleep) throws Throwable {
        SwtDisplayInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.exitSleep(sleepCaller, sleep);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_sleep(Throwable e, Class sleepCaller, Object sleep) throws Throwable {
        SwtDisplayInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.exitSleepOnError(e, sleepCaller, sleep);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }
}
