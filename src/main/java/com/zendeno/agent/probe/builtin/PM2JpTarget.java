/*
 * Receives enter, exit and exception callbacks around onMessage and receive and forwards each to
 * the MessageReceiveProbe held in the shared static probe field. Each method copies the field
 * once, returns at once when it is null, and otherwise calls one listener method inside a try
 * whose catch passes any Throwable to that listener's handleThrowable.
 */
package com.zendeno.agent.probe.builtin;

/**
 * Static entry points called by instrumented code; each one forwards to the installed probe, if any.
 */
public class PM2JpTarget {

    /**
     * Single installation point for this class's callbacks; null makes every method return
     * immediately.
     */
    public static MessageReceiveProbe probe;

    /**
     * The message argument is forwarded as an Object, uncast, after the class and instance.
     */
    public static void __ejt_i_enter_onMessage(Class nativeCallClass, Object instance, Object param) throws Throwable {
        // The local copy keeps the check, the call and handleThrowable on one listener if the
        // field changes meanwhile.
        MessageReceiveProbe probe = PM2JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterOnMessage(nativeCallClass, instance, param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * This exit passes the class and param but no instance, unlike __ejt_i_enter_onMessage.
     */
    public static void __ejt_i_exit_onMessage(Class nativeCallClass, Object param) throws Throwable {
        MessageReceiveProbe probe = PM2JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitOnMessage(nativeCallClass, param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Throwable first, then the same two arguments as the exit callback.
     */
    public static void __ejt_i_exception_onMessage(Throwable throwable, Class nativeCallClass, Object param) throws Throwable {
        MessageReceiveProbe probe = PM2JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exceptionOnMessage(throwable, nativeCallClass, param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_receive(Class nativeCallClass, Object instance) throws Throwable {
        MessageReceiveProbe probe = PM2JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterReceive(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The returnValue comes first and is forwarded as Object without a cast.
     */
    public static void __ejt_i_exit_receive(Object returnValue, Class nativeCallClass, Object instance) throws Throwable {
        MessageReceiveProbe probe = PM2JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitReceive(returnValue, nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_receive(Throwable throwable, Class nativeCallClass, Object instance) throws Throwable {
        MessageReceiveProbe probe = PM2JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exceptionReceive(throwable, nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

}
