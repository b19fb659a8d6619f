/*
 * Forwards receive and onMessage hook calls, along with their Check variants, to a
 * MessageReceiveProbe held in a static field. Each hook copies that field into a local once and
 * returns at once when it is null. Otherwise it calls exactly one probe method. A Throwable from
 * that call goes to the probe's handleThrowable and is not rethrown by the hook. The Check hooks
 * call the same probe methods with the same arguments as their plain counterparts.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.MessageReceiveProbe;

/**
 * Static entry points for the JMS probe, MessageReceiveProbe; the Check variants take the same
 * probe methods.
 */
public final class PM2Callee {

    /**
     * Read once per hook call. Assigning it takes effect for later calls, and assigning null turns
     * every hook into a no-op.
     */
    public static MessageReceiveProbe probe;

    public static void __ejt_i_enter_receive(Class clazz, Object _this, Object arg) throws Throwable {
        // The local copy keeps the null check and the probe call on the same instance, even if the
        // field is reassigned between them.
        MessageReceiveProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // arg is dropped, so enterReceive sees only clazz and _this and gets nothing from the
            // receive argument on entry.
            probe.enterReceive(clazz, _this);
        } catch (Throwable e) {
            // Whether the hooked method ever sees this failure depends only on handleThrowable,
            // since the catch ends the hook.
            probe.handleThrowable(e);
        }
    }

    /**
     * The exit hooks for receive and receiveCheck take _this first and pass arg as the consumer.
     * The onMessage exit hooks instead take clazz first.
     */
    public static void __ejt_i_exit_receive(Object _this, Class clazz, Object arg) throws Throwable {
        MessageReceiveProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitReceive(_this, clazz, arg);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Exception hooks take the thrown exception first. It is only reported to the probe and is
     * never rethrown from here.
     */
    public static void __ejt_i_exception_receive(Throwable exception, Class clazz, Object _this) throws Throwable {
        MessageReceiveProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exceptionReceive(exception, clazz, _this);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * This has the same delegation as the plain receive enter hook, and arg is dropped here as
     * well.
     */
    public static void __ejt_i_enter_receiveCheck(Class clazz, Object _this, Object arg) throws Throwable {
        MessageReceiveProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterReceive(clazz, _this);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * The exception is reported through exceptionReceive, the same method the plain receive hook
     * uses.
     */
    public static void __ejt_i_exception_receiveCheck(Throwable exception, Class clazz, Object _this) throws Throwable {
        MessageReceiveProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exceptionReceive(exception, clazz, _this);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * This mirrors the plain receive exit hook, so exitReceive gets _this, clazz and arg in that
     * order.
     */
    public static void __ejt_i_exit_receiveCheck(Object _this, Class clazz, Object arg) throws Throwable {
        MessageReceiveProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitReceive(_this, clazz, arg);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * The onMessage exit passes neither a return value nor arguments, only clazz and _this.
     */
    public static void __ejt_i_exit_onMessage(Class clazz, Object _this) throws Throwable {
        MessageReceiveProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitOnMessage(clazz, _this);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Failures go to exceptionOnMessage, which is separate from the exceptionReceive used by the
     * receive hooks.
     */
    public static void __ejt_i_exception_onMessage(Throwable exception, Class clazz, Object _this) throws Throwable {
        MessageReceiveProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exceptionOnMessage(exception, clazz, _this);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * onMessage and onMessageCheck take two arguments and pass the first, the message, on.
     */
    public static void __ejt_i_enter_onMessage(Class clazz, Object _this, Object arg1, Object arg2) throws Throwable {
        MessageReceiveProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            // arg2 is never read, so the probe gets nothing from the second argument.
            probe.enterOnMessage(clazz, _this, arg1);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exception_onMessageCheck(Throwable exception, Class clazz, Object _this) throws Throwable {
        MessageReceiveProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exceptionOnMessage(exception, clazz, _this);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * Same as the plain onMessage enter hook, with arg2 also ignored.
     */
    public static void __ejt_i_enter_onMessageCheck(Class clazz, Object _this, Object arg1, Object arg2) throws Throwable {
        MessageReceiveProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterOnMessage(clazz, _this, arg1);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }

    /**
     * The Check variant calls the same exitOnMessage with clazz and _this.
     */
    public static void __ejt_i_exit_onMessageCheck(Class clazz, Object _this) throws Throwable {
        MessageReceiveProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitOnMessage(clazz, _this);
        } catch (Throwable e) {
            probe.handleThrowable(e);
        }
    }
}
