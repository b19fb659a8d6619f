/*
 * Static forwarders that relay remote-call events to one shared RemoteCallInterceptor in the probe
 * field, doing nothing while it is null. Each method reads the field into a local, passes its
 * arguments to a single interceptor method, and hands any Throwable from that call to the same
 * interceptor's handleThrowable. Enter and exit pairs for sendReceive, sendAsync,
 * processInvocation and sendOneWay pass a fixed operation string to enterCallSite and
 * exitCallSite. enterPlain and exitPlain bracket a call with suppressTracking and resumeTracking.
 * The class holds no state besides probe.
 */
package com.zendeno.agent.probe.interceptor;

/**
 * Static forwarders for remote-call events. All of them do nothing while probe is null.
 */
public class RemoteCallTarget {

    /**
     * Assigning an interceptor switches every forwarder here on at once, and assigning null
     * switches them all off.
     */
    public static RemoteCallInterceptor probe;

    public static void enterCall(Class clazz, Object obj, Object callee) throws Throwable {
        // The local copy keeps the null check and the call on one instance even if the field is
        // reset in between. The methods below follow the same pattern.
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterRemoteCall(clazz, obj, callee);
        } catch (Throwable t) {
            // handleThrowable may rethrow, which is why every forwarder declares Throwable.
            probe.handleThrowable(t);
        }
    }

    /**
     * Takes no callee, so only clazz and obj reach exitRemoteCall, unlike the three-argument
     * enterCall.
     */
    public static void exitCall(Class clazz, Object obj) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitRemoteCall(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Named operations share enterOperation and exitOperation. The enter and exit of one operation
     * pass the same literal, for example "sendReceive" in both.
     */
    public static void enterSendReceive(Class clazz, Object obj) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // Keep this string identical to the one in exitSendReceive so both ends of the call
            // carry the same operation name.
            probe.enterCallSite("sendReceive", clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void exitSendReceive(Class clazz, Object obj) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitCallSite("sendReceive", clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Passes callee uncast, whereas enterCallWithArgs casts its callee to Object[].
     */
    public static void exitCallWithArgs(Class clazz, Object obj, Object callee) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // callee reaches injectRemoteCallSite as a plain Object, so no type check happens in
            // this forwarder and a wrong type cannot fail here.
            probe.injectRemoteCallSite(clazz, obj, callee);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void enterCallWithArgs(Class clazz, Object obj, Object callee) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // A callee that is not an Object[] raises ClassCastException inside the try, and the
            // exception is routed to handleThrowable.
            probe.enterFromArguments(clazz, obj, (Object[]) callee);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * This class has no exit forwarders for enterDirect and enterDirectWithArgs.
     */
    public static void enterDirect(Class clazz, Object obj) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitFromArguments(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void enterDirectWithArgs(Class clazz, Object obj, Object callee) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // callee is forwarded uncast to writeRemoteCallSite, the same way exitCallWithArgs
            // passes its callee.
            probe.writeRemoteCallSite(clazz, obj, callee);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void enterSendAsync(Class clazz, Object obj) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // Must match the literal in exitSendAsync; a typo in either one would split a single
            // operation into two names.
            probe.enterCallSite("sendAsync", clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void exitSendAsync(Class clazz, Object obj) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitCallSite("sendAsync", clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void enterProcessInvocation(Class clazz, Object obj) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // Paired with the identical literal in exitProcessInvocation.
            probe.enterCallSite("processInvocation", clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void exitProcessInvocation(Class clazz, Object obj) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitCallSite("processInvocation", clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void enterPlain(Class clazz, Object obj) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // If probe is cleared between this call and exitPlain, suppressTracking runs without a
            // matching resumeTracking, because exitPlain then returns before forwarding.
            probe.suppressTracking(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void exitPlain(Class clazz, Object obj) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // Undoes suppressTracking from enterPlain; on its own it runs only when probe is
            // non-null at exit time.
            probe.resumeTracking(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void enterSendOneWay(Class clazz, Object obj) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // Paired with the identical literal in exitSendOneWay, as with the other named
            // operations.
            probe.enterCallSite("sendOneWay", clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void exitSendOneWay(Class clazz, Object obj) throws Throwable {
        RemoteCallInterceptor probe = RemoteCallTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // An exception here still goes to handleThrowable, so a failing exit is reported the
            // same way as a failing enter.
            probe.exitCallSite("sendOneWay", clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

}
