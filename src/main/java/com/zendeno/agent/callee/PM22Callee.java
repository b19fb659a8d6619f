/*
 * Forwards hook calls for an Apache HTTP client integration to the single ApacheClientProbe held
 * in the static probe field. Every method follows the same pattern: it reads the field once, does
 * nothing (or hands back the value it was given) while the field is null, and otherwise delegates
 * to one probe method, routing any Throwable from that call to probe.handleThrowable. The probe
 * must therefore be assigned before any hook has an effect; until then all hooks are no-ops. Hooks
 * that return a value fall back to their incoming argument, so a missing or failing probe leaves
 * the caller's value unchanged.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.integration.httpclient.ApacheClientProbe;

public final class PM22Callee {

    /**
     * Shared by all methods here and read without locking; null means the integration is inactive,
     * and assigning it switches every hook on with no other setup.
     */
    public static com.zendeno.agent.probe.integration.httpclient.ApacheClientProbe probe;

    public static void __ejt_i_patch_asyncMinimalStart(Class clazz, Object _this, Object arg) throws Throwable {
        // Copying the field into a local means the null check and the delegate call use the same
        // reference, so a concurrent reset to null between them cannot cause a
        // NullPointerException here.
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        // Errors from the probe are caught so they reach handleThrowable rather than the caller;
        // only a Throwable raised by handleThrowable itself leaves this method, which the throws
        // clause permits.
        try {
            probe.asyncMinimalStart(clazz, _this, arg);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Forwards both arguments unchanged, in order, after the class and receiver; every enter and
     * patch hook in this class uses this clazz, _this, arguments layout.
     */
    public static void __ejt_i_enter_asyncPrepareRequest(Class clazz, Object _this, Object arg1, Object arg2) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.prepareRequest(clazz, _this, arg1, arg2);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Exception and exit hooks put the thrown exception or the result first and the class second,
     * the reverse of the enter hooks' clazz-first order, so the probe method signatures must
     * follow that order.
     */
    public static void __ejt_i_exception_apacheExecute(Throwable exception, Class clazz) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheExecuteFailed(exception, clazz);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_apacheExecute(Object returnValue, Class clazz) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheExecuteExit(returnValue, clazz);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Returns whatever the probe returns in place of arg; if the probe is null or throws, arg
     * itself comes back, so passing object R yields R unchanged. The extra __clazz__ is forwarded
     * as asyncExecute's last argument.
     */
    public static Object __ejt_i_enter_asyncExecute(Class clazz, Object _this, Object arg, Class __clazz__) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return arg;
        }
        try {
            return probe.asyncExecute(clazz, _this, arg, __clazz__);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
        return arg;
    }

    public static void __ejt_i_enter_asyncReceived(Class clazz, Object _this, Object arg) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.asyncReceived(clazz, _this, arg);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Lets the probe substitute a different Runnable for returnValue; on a null probe or a failure
     * the original Runnable is returned instead.
     */
    public static java.lang.Runnable __ejt_i_patch_fluent(Class clazz, java.lang.Runnable returnValue) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return returnValue;
        }
        try {
            return probe.fluent(clazz, returnValue);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
        return returnValue;
    }
    /**
     * Takes only the class and receiver, with no argument to forward.
     */
    public static void __ejt_i_enter_asyncClosed(Class clazz, Object _this) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.asyncClosed(clazz, _this);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_async40SetCurrent(Class clazz, Object _this, Object arg) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.asyncSetCurrent(clazz, _this, arg);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Forms a set with the exit and exception hooks that follow; each forwards to its own probe
     * method, so any link between a start and its outcome is kept by the probe, not by this class.
     */
    public static void __ejt_i_enter_apacheExecuteMinimal(Class clazz, Object _this, Object arg1, Object arg2) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheExecuteMinimal(clazz, _this, arg1, arg2);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }
    /**
     * The first parameter is named _this here rather than returnValue as in
     * __ejt_i_exit_apacheExecute, and it is forwarded as the first argument of
     * apacheExecuteMinimalExit.
     */
    public static void __ejt_i_exit_apacheExecuteMinimal(Object _this, Class clazz) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheExecuteMinimalExit(_this, clazz);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }
    public static void __ejt_i_exception_apacheExecuteMinimal(Throwable exception, Class clazz) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheExecuteMinimalFailed(exception, clazz);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Same enter, exit and exception arrangement as the minimal variant above, targeting the
     * apacheExecuteDefault probe methods.
     */
    public static void __ejt_i_enter_apacheExecuteDefault(Class clazz, Object _this, Object arg1, Object arg2) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheExecuteDefault(clazz, _this, arg1, arg2);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }
    public static void __ejt_i_exit_apacheExecuteDefault(Object _this, Class clazz) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheExecuteDefaultExit(_this, clazz);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }
    public static void __ejt_i_exception_apacheExecuteDefault(Throwable exception, Class clazz) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheExecuteDefaultFailed(exception, clazz);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_apacheRelease(Class clazz, Object _this, Object arg) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheRelease(clazz, _this, arg);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Patch hook with no return value, so the probe can only act on _this and arg and cannot
     * replace a value for the caller.
     */
    public static void __ejt_i_patch_apacheExecuteInternal43(Class clazz, Object _this, Object arg) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheExecuteInternal(clazz, _this, arg);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * The apacheExecute40 set is declared exit, exception, then enter; the declaration order has
     * no effect on when each one runs.
     */
    public static void __ejt_i_exit_apacheExecute40(Object _this, Class clazz) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheExecute40Exit(_this, clazz);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exception_apacheExecute40(Throwable exception, Class clazz) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheExecute40Failed(exception, clazz);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_apacheExecute40(Class clazz, Object _this, Object arg1, Object arg2) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheExecute40(clazz, _this, arg1, arg2);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_patch_apacheExecuteInternalWrap(Class clazz, Object _this, Object arg) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheExecuteInternalWrap(clazz, _this, arg);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_apacheWrap(Object _this, Class clazz) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheWrapExit(_this, clazz);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_apacheRelease40(Class clazz, Object _this, Object arg) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheRelease40(clazz, _this, arg);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * The cast of arg to Exception happens inside the try, so a non-Exception argument raises a
     * ClassCastException that goes to handleThrowable instead of the caller.
     */
    public static void __ejt_i_enter_asyncFailed(Class clazz, Object _this, Object arg) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.asyncFailed(clazz, _this, (Exception)arg);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_apacheWrapDefault(Class clazz, Object _this, Object arg) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.apacheWrapDefault(clazz, _this, arg);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Same cast-inside-try handling as __ejt_i_enter_asyncFailed, delegating to connectionFailed.
     */
    public static void __ejt_i_enter_async40ConnectionFailed(Class clazz, Object _this, Object arg) throws Throwable {
        ApacheClientProbe probe = PM22Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.connectionFailed(clazz, _this, (Exception)arg);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }
}
