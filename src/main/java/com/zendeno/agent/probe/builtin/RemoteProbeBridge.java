/*
 * Static relays from instrumented RMI code to the RmiCallProbe in delegate, each forwarder
 * reaching a different listener method. The bridge names do not follow the listener methods:
 * onRemoteEntry reaches exitServerCall and onRemoteMethodExit reaches enterServerCall. Two
 * forwarders cast to the JDK-internal sun.rmi.transport types StreamRemoteCall and Connection, so
 * this class links against that package. As in the other bridges, a failed cast happens inside the
 * try and is reported to handleThrowable instead of reaching the listener.
 */
package com.zendeno.agent.probe.builtin;

import java.lang.reflect.Method;

import sun.rmi.transport.Connection;
import sun.rmi.transport.StreamRemoteCall;

// Forwards instrumented calls to the installed listener; errors it throws go to its handleThrowable.
public class RemoteProbeBridge {

    /**
     * Each forwarder reads this field once per call. While it is null, every method here is a
     * no-op. Listener errors go to its handleThrowable, and anything that handler throws
     * reaches the caller.
     */
    public static RmiCallProbe delegate;

    /**
     * Reaches readServerHeader; the listener call in the body, not this bridge name, shows which
     * RMI step is reported.
     */
    public static void onRemoteFinish(Class clazz, Object executable) throws Throwable {
        RmiCallProbe rmiCallProbe = delegate;
        if (rmiCallProbe == null) return;
        try {
            rmiCallProbe.readServerHeader(clazz, executable);
        } catch (Throwable e) {
            rmiCallProbe.handleThrowable(e);
        }
    }

    public static void onRemoteReturn(Class clazz, Object executable) throws Throwable {
        RmiCallProbe rmiCallProbe = delegate;
        if (rmiCallProbe == null) return;
        try {
            rmiCallProbe.wrapInputStream(clazz, executable);
        } catch (Throwable e) {
            rmiCallProbe.handleThrowable(e);
        }
    }

    public static void onRemoteUnwind(Class clazz, Object executable) throws Throwable {
        RmiCallProbe rmiCallProbe = delegate;
        if (rmiCallProbe == null) return;
        try {
            rmiCallProbe.exitRemoteCall(clazz, executable);
        } catch (Throwable e) {
            rmiCallProbe.handleThrowable(e);
        }
    }

    public static void onRemoteExit(Class clazz, Object executable) throws Throwable {
        RmiCallProbe rmiCallProbe = delegate;
        if (rmiCallProbe == null) return;
        try {
            rmiCallProbe.ensurePushbackStream(clazz, executable);
        } catch (Throwable e) {
            rmiCallProbe.handleThrowable(e);
        }
    }

    public static void onRemoteEntry(Class clazz, Object executable) throws Throwable {
        RmiCallProbe rmiCallProbe = delegate;
        if (rmiCallProbe == null) return;
        try {
            rmiCallProbe.exitServerCall(clazz, executable);
        } catch (Throwable e) {
            rmiCallProbe.handleThrowable(e);
        }
    }

    public static void onRemoteCall(Class clazz, Object executable) throws Throwable {
        RmiCallProbe rmiCallProbe = delegate;
        if (rmiCallProbe == null) return;
        try {
            // executable is cast to StreamRemoteCall so writeCallSiteHeader gets the typed call
            // object; a different type raises a ClassCastException inside the try.
            rmiCallProbe.writeCallSiteHeader(clazz, (StreamRemoteCall) executable);
        } catch (Throwable e) {
            rmiCallProbe.handleThrowable(e);
        }
    }

    /**
     * The boolean is passed unchanged as the last argument of wrapOutputStream.
     */
    public static void onRemoteFlag(Class clazz, Object executable, boolean value) throws Throwable {
        RmiCallProbe rmiCallProbe = delegate;
        if (rmiCallProbe == null) return;
        try {
            rmiCallProbe.wrapOutputStream(clazz, executable, value);
        } catch (Throwable e) {
            rmiCallProbe.handleThrowable(e);
        }
    }

    public static void onRemoteValueEntry(Class clazz, Object executable, Object value) throws Throwable {
        RmiCallProbe rmiCallProbe = delegate;
        if (rmiCallProbe == null) return;
        try {
            rmiCallProbe.recordInvokedMethod(clazz, executable, value);
        } catch (Throwable e) {
            rmiCallProbe.handleThrowable(e);
        }
    }

    /**
     * Only value1 is cast, to java.lang.reflect.Method; value reaches enterRemoteCall uncast.
     */
    public static void onRemoteMethodEntry(Class clazz, Object executable, Object value, Object value1) throws Throwable {
        RmiCallProbe rmiCallProbe = delegate;
        if (rmiCallProbe == null) return;
        try {
            rmiCallProbe.enterRemoteCall(clazz, executable, value, (Method) value1);
        } catch (Throwable e) {
            rmiCallProbe.handleThrowable(e);
        }
    }

    /**
     * value is cast to the internal Connection type, and the int is forwarded unchanged to
     * recordConnection.
     */
    public static void onRemoteConnectionEntry(Class clazz, Object executable, Object value, int value1) throws Throwable {
        RmiCallProbe rmiCallProbe = delegate;
        if (rmiCallProbe == null) return;
        try {
            rmiCallProbe.recordConnection(clazz, executable, (Connection) value, value1);
        } catch (Throwable e) {
            rmiCallProbe.handleThrowable(e);
        }
    }

    /**
     * Same parameter list as onRemoteMethodEntry but with no Method cast: both Objects reach
     * enterServerCall as passed.
     */
    public static void onRemoteMethodExit(Class clazz, Object executable, Object value, Object value1) throws Throwable {
        RmiCallProbe rmiCallProbe = delegate;
        if (rmiCallProbe == null) return;
        try {
            rmiCallProbe.enterServerCall(clazz, executable, value, value1);
        } catch (Throwable e) {
            rmiCallProbe.handleThrowable(e);
        }
    }
}
