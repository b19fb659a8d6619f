/*
 * Static entry points that instrumented code calls, each relaying one event to the matching method
 * of the ProbeListener held in the public static delegate field, with the class and executable
 * object passed on unchanged. Control runs one way, from the call site through a forwarder into
 * the listener, and every method is void, so nothing comes back except exceptions. The delegate
 * field is the only shared state, and while it is null each forwarder returns at once. A few
 * forwarders narrow an Object argument with a cast before relaying; the cast sits inside the try,
 * so a wrong type is reported to handleThrowable like any listener error.
 */
package com.zendeno.agent.probe.builtin;

import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;

// Forwards instrumented calls to the installed listener; errors it throws go to its handleThrowable.
public class CoreProbeBridge {

    /**
     * Public and non-final, and every forwarder below reads it once per call; null disables them
     * all. A new listener assigned here affects only calls that read the field afterwards, because
     * a call already in progress keeps its local copy.
     */
    public static ProbeListener delegate;

    /**
     * The field is copied to a local so the null check and the call use the same listener even if
     * the field is reassigned in between. Anything the listener throws inside the try is handed to
     * its handleThrowable. Whatever that handler throws leaves through the declared throws
     * Throwable into the instrumented caller.
     */
    public static void onFinish(Class clazz, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onFinish(clazz, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    public static void onExit(Class clazz, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onExit(clazz, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    public static void onEntry(Class clazz, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onEntry(clazz, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    public static void onCall(Class clazz, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onCall(clazz, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    public static void onReturn(Class clazz, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onReturn(clazz, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    /**
     * The executable argument is cast to ServerSocketChannel before the listener sees it. The cast
     * is inside the try, so an object of another type becomes a ClassCastException handed to
     * handleThrowable and the listener is not called; a null executable passes the cast and
     * reaches the listener as null.
     */
    public static void onObjectEvent(Object pair, Class typeClass, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onObjectEvent(pair, typeClass, (ServerSocketChannel) executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    /**
     * Unlike onObjectEvent and onSocketBind, this relays executable without a cast, so the
     * listener receives whatever object the call site supplied.
     */
    public static void onSocketConnect(Object pair, Class typeClass, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onSocketConnect(pair, typeClass, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    /**
     * Here executable is cast to ServerSocket inside the try; on a mismatch the exception goes to
     * handleThrowable and the listener's onSocketBind is not reached.
     */
    public static void onSocketBind(Object pair, Class typeClass, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onSocketBind(pair, typeClass, (ServerSocket) executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    /**
     * Overloads of onFinish, onExit, onEntry and onReturn are told apart only by their parameter
     * lists, and a call site binds to one exact list. A leading Throwable therefore selects this
     * version and the listener's three-argument onFinish, and changing the parameters here leaves
     * code compiled against the old list without a method to bind to.
     */
    public static void onFinish(Throwable value, Class clazz, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onFinish(value, clazz, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    public static void onExit(Throwable value, Class clazz, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onExit(value, clazz, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    public static void onEntry(Throwable value, Class clazz, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onEntry(value, clazz, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    public static void onReturn(Throwable value, Class clazz, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onReturn(value, clazz, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    public static void onEntryIndexed(int value, Class clazz, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onEntryIndexed(value, clazz, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    public static void onExitIndexed(int value, Class clazz, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onExitIndexed(value, clazz, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    /**
     * The long value is forwarded unchanged to the listener's long-taking onExit; an int-valued
     * exit goes through onExitIndexed instead, which reaches a differently named listener method.
     */
    public static void onExit(long value, Class clazz, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onExit(value, clazz, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    /**
     * Relays to onSocketAddress with a leading 0, while onEntryWithAddress calls the same listener
     * method with 1, so that constant is the only thing that tells the two forwarders apart on the
     * listener side. The address is cast to SocketAddress inside the try: a wrong type reaches
     * handleThrowable, and a null address reaches the listener as null.
     */
    public static void onExitWithAddress(Class clazz, Object executable, Object address) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onSocketAddress(0, clazz, executable, (SocketAddress) address);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    public static void onEntry(long value, Class clazz, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onEntry(value, clazz, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    /**
     * The int parameter, named address here, is a plain int and is passed unchanged as the third
     * argument of the listener's onEntryWithCount.
     */
    public static void onEntryWithCount(Class clazz, Object executable, int address) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onEntryWithCount(clazz, executable, address);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    public static void onFinish(Throwable value, Class clazz, Object executable, int address) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onFinish(value, clazz, executable, address);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    public static void onUnwind(Class clazz, Object executable) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onUnwind(clazz, executable);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }

    /**
     * Mirror of onExitWithAddress with 1 instead of 0 as the first argument to onSocketAddress;
     * the same SocketAddress cast rules apply.
     */
    public static void onEntryWithAddress(Class clazz, Object executable, Object address) throws Throwable {
        ProbeListener probeListener = delegate;
        if (probeListener == null) return;
        try {
            probeListener.onSocketAddress(1, clazz, executable, (SocketAddress) address);
        } catch (Throwable e) {
            probeListener.handleThrowable(e);
        }
    }
}
