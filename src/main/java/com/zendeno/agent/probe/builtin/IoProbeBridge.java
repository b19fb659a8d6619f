/*
 * Static relays from instrumented stream and process code to the IoProbeListener in delegate, with
 * one listener call per forwarder. A bridge method's name does not tell which listener method
 * runs: onStreamFinish reaches enterWriteIo, onStreamReturn reaches enterReadIo and
 * onStreamEntryIndexed reaches exitWait, so each body shows which event it reports. Several
 * forwarders cast Object arguments to InputStream, OutputStream, Process, String[], Map or String
 * inside the try, so a type mismatch is routed to handleThrowable and the listener is skipped for
 * that call. No state besides delegate is kept, and no ordering between calls is checked here.
 */
package com.zendeno.agent.probe.builtin;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

// Forwards instrumented calls to the installed listener; errors it throws go to its handleThrowable.
public class IoProbeBridge {

    /**
     * Each forwarder reads this field once per call. While it is null, every method here is a
     * no-op. Errors thrown by the listener go to its handleThrowable, and anything that
     * handler throws propagates to the caller.
     */
    public static IoProbeListener delegate;

    /**
     * Forwards to enterWriteIo, an enter event despite this method's name; onStreamExit below
     * carries the matching exitWriteIo.
     */
    public static void onStreamFinish(Class clazz, Object executable) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.enterWriteIo(clazz, executable);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    public static void onStreamExit(Class clazz, Object executable) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.exitWriteIo(clazz, executable);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    /**
     * pair is cast to InputStream before exitProcessGetIn runs; a null pair passes the cast
     * unchanged, and any other type raises a ClassCastException inside the try.
     */
    public static void onInputStreamRead(Object pair, Class typeClass, Object executable) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.exitProcessGetIn((InputStream) pair, typeClass, executable);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    public static void onStreamEntry(Class clazz, Object executable) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.enterReadBytesIo(clazz, executable);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    public static void onStreamCall(Class clazz, Object executable) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.enterWriteBytesIo(clazz, executable);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    public static void onStreamReturn(Class clazz, Object executable) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.enterReadIo(clazz, executable);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    /**
     * Four of the six arguments are cast before exitStart runs: pair to Process, value to
     * String[], value1 to a raw Map and value2 to String. Arguments are evaluated left to right,
     * so the first cast to fail stops the call and its ClassCastException goes to handleThrowable;
     * the listener never sees a partly converted set, and null values pass every cast.
     */
    public static void onProcessStart(Object pair, Class typeClass, Object executable, Object value, Object value1, Object value2) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.exitStart((Process) pair, typeClass, executable, (String[]) value, (Map) value1, (String) value2);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    /**
     * Counterpart of onInputStreamRead for output: pair is cast to OutputStream and relayed to
     * exitProcessGetOut.
     */
    public static void onOutputStreamWrite(Object pair, Class typeClass, Object executable) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.exitProcessGetOut((OutputStream) pair, typeClass, executable);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    public static void onStreamThrowable(Throwable value, Class clazz, Object executable) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.exceptionWriteIo(value, clazz, executable);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    public static void onStreamExitIndexed(int value, Class clazz, Object executable) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.exitReadBytesIo(value, clazz, executable);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    /**
     * The int value is relayed unchanged to exitWait rather than to any of the read or write
     * listener methods.
     */
    public static void onStreamEntryIndexed(int value, Class clazz, Object executable) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.exitWait(value, clazz, executable);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    public static void onStreamExitThrowable(Throwable value, Class clazz, Object executable) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.exceptionReadBytesIo(value, clazz, executable);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    /**
     * The int comes last here, after executable, and keeps that position in the exitWriteBytesIo
     * call; onStreamThrowableIndexed does the same with its trailing int.
     */
    public static void onStreamEntryCount(Class clazz, Object executable, int value) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.exitWriteBytesIo(clazz, executable, value);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    public static void onStreamUnwindIndexed(int value, Class clazz, Object executable) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.exitReadIo(value, clazz, executable);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    /**
     * This reports exceptionReadIo, while onStreamUnwindIndexed above reports exitReadIo with an
     * int; the two are separate names, not overloads, so a call site chooses between them by name.
     */
    public static void onStreamUnwind(Throwable value, Class clazz, Object executable) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.exceptionReadIo(value, clazz, executable);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }

    public static void onStreamThrowableIndexed(Throwable value, Class clazz, Object executable, int value1) throws Throwable {
        IoProbeListener ioProbeListener = delegate;
        if (ioProbeListener == null) return;
        try {
            ioProbeListener.exceptionWriteBytesIo(value, clazz, executable, value1);
        } catch (Throwable e) {
            ioProbeListener.handleThrowable(e);
        }
    }
}
