/*
 * Receives callbacks around RMI client and server call handling and forwards each to the
 * RmiCallProbe held in the shared static probe field. Stream access, call execution, invoke,
 * connection setup, call logging and dispatch each map to a listener method with a different name.
 * Each method reads the field once, returns when it is null, and otherwise runs the listener call
 * inside a try that routes any Throwable to that listener's handleThrowable. Arguments typed from
 * sun.rmi.transport and java.lang.reflect are cast inside that try.
 */
package com.zendeno.agent.probe.builtin;

import java.lang.reflect.Method;

import sun.rmi.transport.Connection;
import sun.rmi.transport.StreamRemoteCall;

/**
 * Static entry points called by instrumented code; each one forwards to the installed probe, if any.
 */
public class PM32JpTarget {

    /**
     * Single switch for every callback here; null turns each into an immediate return.
     */
    public static RmiCallProbe probe;

    public static void __ejt_i_enter_releaseInputStream(Class nativeCallClass, Object instance) throws Throwable {
        // Copying the field keeps the null check, the call and handleThrowable on one listener
        // even if it is replaced concurrently.
        RmiCallProbe probe = PM32JpTarget.probe;
        if (probe == null) return;
        try {
            // An enter callback on releaseInputStream is forwarded to readServerHeader. The
            // listener name, not the entry point name, decides what happens.
            probe.readServerHeader(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_getInputStream(Class nativeCallClass, Object instance) throws Throwable {
        RmiCallProbe probe = PM32JpTarget.probe;
        if (probe == null) return;
        try {
            // Forwarded to wrapInputStream with only the class and instance.
            probe.wrapInputStream(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_executeCall(Class nativeCallClass, Object param) throws Throwable {
        RmiCallProbe probe = PM32JpTarget.probe;
        if (probe == null) return;
        try {
            // param is cast to StreamRemoteCall inside the try, so an object of another type
            // becomes a ClassCastException handled by handleThrowable.
            probe.writeCallSiteHeader(nativeCallClass, (StreamRemoteCall) param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_invoke(Class nativeCallClass, Object instance, Object args, Object method) throws Throwable {
        RmiCallProbe probe = PM32JpTarget.probe;
        if (probe == null) return;
        try {
            // args stays an Object while method is cast to java.lang.reflect.Method. Note that the
            // method comes after args in both this entry point and enterRemoteCall.
            probe.enterRemoteCall(nativeCallClass, instance, args, (Method) method);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_invoke(Class nativeCallClass, Object instance) throws Throwable {
        RmiCallProbe probe = PM32JpTarget.probe;
        if (probe == null) return;
        try {
            // The exit passes no return value, only the class and instance.
            probe.exitRemoteCall(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_tcpGetInputStream(Class nativeCallClass, Object instance) throws Throwable {
        RmiCallProbe probe = PM32JpTarget.probe;
        if (probe == null) return;
        try {
            // Forwarded to ensurePushbackStream, distinct from the wrapInputStream call made for
            // __ejt_i_enter_getInputStream.
            probe.ensurePushbackStream(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_getOutputStream(Class nativeCallClass, Object instance, boolean b) throws Throwable {
        RmiCallProbe probe = PM32JpTarget.probe;
        if (probe == null) return;
        try {
            // The boolean b is passed through unchanged as the last argument.
            probe.wrapOutputStream(nativeCallClass, instance, b);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_init(Class nativeCallClass, Object instance, Object conn, int num) throws Throwable {
        RmiCallProbe probe = PM32JpTarget.probe;
        if (probe == null) return;
        try {
            // conn is cast to the sun.rmi.transport Connection type and num follows it, both
            // forwarded in that order.
            probe.recordConnection(nativeCallClass, instance, (Connection) conn, num);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_logCall(Class nativeCallClass, Object instance, Object method) throws Throwable {
        RmiCallProbe probe = PM32JpTarget.probe;
        if (probe == null) return;
        try {
            // Unlike __ejt_i_enter_invoke, method is passed on as a plain Object with no cast.
            probe.recordInvokedMethod(nativeCallClass, instance, method);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_logCallException(Class nativeCallClass, Object instance, Object exception) throws Throwable {
        RmiCallProbe probe = PM32JpTarget.probe;
        if (probe == null) return;
        try {
            // The exception is cast to Throwable inside the try, so a non-Throwable argument
            // reaches handleThrowable as a ClassCastException.
            probe.recordServerException(nativeCallClass, instance, (Throwable) exception);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_dispatch(Class nativeCallClass, Object instance, Object param, Object param2) throws Throwable {
        RmiCallProbe probe = PM32JpTarget.probe;
        if (probe == null) return;
        try {
            // Both extra arguments are forwarded uncast as Objects.
            probe.enterServerCall(nativeCallClass, instance, param, param2);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_dispatch(Class nativeCallClass, Object instance) throws Throwable {
        RmiCallProbe probe = PM32JpTarget.probe;
        if (probe == null) return;
        try {
            // Closes the dispatch pair with only the class and instance; there is no exception
            // callback for dispatch.
            probe.exitServerCall(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

}
