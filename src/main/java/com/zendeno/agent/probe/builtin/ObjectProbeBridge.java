/*
 * Static relays from instrumented message-receiving code to the MessageReceiveProbe in delegate.
 * Two groups of listener methods are reached, the receive events (enterReceive, exitReceive,
 * exceptionReceive) and the onMessage events (enterOnMessage, exitOnMessage, exceptionOnMessage),
 * and each forwarder reaches exactly one of them. No argument is cast here, so every object
 * reaches the listener exactly as the call site passed it.
 */
package com.zendeno.agent.probe.builtin;

// Forwards instrumented calls to the installed listener; errors it throws go to its handleThrowable.
public class ObjectProbeBridge {

    /**
     * Each forwarder reads this field once per call. While it is null, every method in this class
     * returns without effect. Listener errors go to its handleThrowable, and anything that
     * handler throws propagates to the caller.
     */
    public static MessageReceiveProbe delegate;

    public static void onObjectEntry(Class clazz, Object executable) throws Throwable {
        MessageReceiveProbe messageReceiveProbe = delegate;
        if (messageReceiveProbe == null) return;
        try {
            messageReceiveProbe.enterReceive(clazz, executable);
        } catch (Throwable e) {
            messageReceiveProbe.handleThrowable(e);
        }
    }

    /**
     * Relays pair as the first argument of exitReceive, ahead of the class and executable.
     */
    public static void onTypedObject(Object pair, Class typeClass, Object executable) throws Throwable {
        MessageReceiveProbe messageReceiveProbe = delegate;
        if (messageReceiveProbe == null) return;
        try {
            messageReceiveProbe.exitReceive(pair, typeClass, executable);
        } catch (Throwable e) {
            messageReceiveProbe.handleThrowable(e);
        }
    }

    public static void onObjectThrowable(Throwable value, Class clazz, Object executable) throws Throwable {
        MessageReceiveProbe messageReceiveProbe = delegate;
        if (messageReceiveProbe == null) return;
        try {
            messageReceiveProbe.exceptionOnMessage(value, clazz, executable);
        } catch (Throwable e) {
            messageReceiveProbe.handleThrowable(e);
        }
    }

    /**
     * The extra value, placed after executable, becomes the third argument of enterOnMessage.
     */
    public static void onObjectPair(Class clazz, Object executable, Object value) throws Throwable {
        MessageReceiveProbe messageReceiveProbe = delegate;
        if (messageReceiveProbe == null) return;
        try {
            messageReceiveProbe.enterOnMessage(clazz, executable, value);
        } catch (Throwable e) {
            messageReceiveProbe.handleThrowable(e);
        }
    }

    public static void onObjectExit(Class clazz, Object executable) throws Throwable {
        MessageReceiveProbe messageReceiveProbe = delegate;
        if (messageReceiveProbe == null) return;
        try {
            messageReceiveProbe.exitOnMessage(clazz, executable);
        } catch (Throwable e) {
            messageReceiveProbe.handleThrowable(e);
        }
    }

    /**
     * This reports exceptionReceive; a failure on the onMessage side goes through
     * onObjectThrowable instead, so a call site must pick the forwarder for the phase that threw.
     */
    public static void onObjectThrowableExit(Throwable value, Class clazz, Object executable) throws Throwable {
        MessageReceiveProbe messageReceiveProbe = delegate;
        if (messageReceiveProbe == null) return;
        try {
            messageReceiveProbe.exceptionReceive(value, clazz, executable);
        } catch (Throwable e) {
            messageReceiveProbe.handleThrowable(e);
        }
    }
}
