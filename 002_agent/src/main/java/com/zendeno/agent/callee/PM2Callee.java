package com.zendeno.agent.callee;

import com.zendeno.agent.probe.integration.MessageListenerProbe;

/**
 * Static entry points for the MessageListenerProbe. The hooks cast to MessageListenerProbe.Message
 * inside the try. A failed cast is passed to handleThrowable and the probe method is skipped.
 */
public final class PM2Callee {

    public static com.zendeno.agent.probe.integration.MessageListenerProbe probe;

    public static void __ejt_i_enter_receive(Class clazz, Object _this, Object arg) throws Throwable {
        MessageListenerProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.receive(clazz, (com.zendeno.agent.probe.integration.MessageListenerProbe.Message)_this, arg);
        } catch (Throwable e) {
            PM2Callee.probe.handleThrowable(e);
        }
    }

    /**
     * The exit hooks for receive and receiveCheck take _this first and cast arg, not _this, to
     * Message. The onMessage exit hooks instead take clazz first and cast _this.
     */
    public static void __ejt_i_exit_receive(Object _this, Class clazz, Object arg) throws Throwable {
        MessageListenerProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.receiveExit(_this, clazz, (com.zendeno.agent.probe.integration.MessageListenerProbe.Message)arg);
        } catch (Throwable e) {
            PM2Callee.probe.handleThrowable(e);
        }
    }

    /**
     * Exception hooks take the thrown exception first. It is only reported to the probe and is
     * never rethrown from here.
     */
    public static void __ejt_i_exception_receive(Throwable exception, Class clazz, Object _this) throws Throwable {
        MessageListenerProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.receiveFailed(exception, clazz, (com.zendeno.agent.probe.integration.MessageListenerProbe.Message)_this);
        } catch (Throwable e) {
            PM2Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_receiveCheck(Class clazz, Object _this, Object arg) throws Throwable {
        MessageListenerProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.receiveCheck(clazz, (com.zendeno.agent.probe.integration.MessageListenerProbe.Message)_this, arg);
        } catch (Throwable e) {
            PM2Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exception_receiveCheck(Throwable exception, Class clazz, Object _this) throws Throwable {
        MessageListenerProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.receiveCheckFailed(exception, clazz, (com.zendeno.agent.probe.integration.MessageListenerProbe.Message)_this);
        } catch (Throwable e) {
            PM2Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_receiveCheck(Object _this, Class clazz, Object arg) throws Throwable {
        MessageListenerProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.receiveCheckExit(_this, clazz, (com.zendeno.agent.probe.integration.MessageListenerProbe.Message)arg);
        } catch (Throwable e) {
            PM2Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_onMessage(Class clazz, Object _this) throws Throwable {
        MessageListenerProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.onMessageExit(clazz, (com.zendeno.agent.probe.integration.MessageListenerProbe.Message)_this);
        } catch (Throwable e) {
            PM2Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exception_onMessage(Throwable exception, Class clazz, Object _this) throws Throwable {
        MessageListenerProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.onMessageFailed(exception, clazz, (com.zendeno.agent.probe.integration.MessageListenerProbe.Message)_this);
        } catch (Throwable e) {
            PM2Callee.probe.handleThrowable(e);
        }
    }

    /**
     * onMessage and onMessageCheck pass two arguments through uncast, where receive and
     * receiveCheck pass one.
     */
    public static void __ejt_i_enter_onMessage(Class clazz, Object _this, Object arg1, Object arg2) throws Throwable {
        MessageListenerProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.onMessage(clazz, (com.zendeno.agent.probe.integration.MessageListenerProbe.Message)_this, arg1, arg2);
        } catch (Throwable e) {
            PM2Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exception_onMessageCheck(Throwable exception, Class clazz, Object _this) throws Throwable {
        MessageListenerProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.onMessageCheckFailed(exception, clazz, (com.zendeno.agent.probe.integration.MessageListenerProbe.Message)_this);
        } catch (Throwable e) {
            PM2Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_enter_onMessageCheck(Class clazz, Object _this, Object arg1, Object arg2) throws Throwable {
        MessageListenerProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.onMessageCheck(clazz, (com.zendeno.agent.probe.integration.MessageListenerProbe.Message)_this, arg1, arg2);
        } catch (Throwable e) {
            PM2Callee.probe.handleThrowable(e);
        }
    }

    public static void __ejt_i_exit_onMessageCheck(Class clazz, Object _this) throws Throwable {
        MessageListenerProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.onMessageCheckExit(clazz, (com.zendeno.agent.probe.integration.MessageListenerProbe.Message)_this);
        } catch (Throwable e) {
            PM2Callee.probe.handleThrowable(e);
        }
    }
}
