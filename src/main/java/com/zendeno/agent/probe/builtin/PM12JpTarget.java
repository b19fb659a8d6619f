/*
 * Receives enter, exit and exception callbacks for reads and writes, and for process start, stream
 * access and wait, and forwards each to the IoProbeListener held in the shared static probe field.
 * Every method reads that field once into a local and returns at once when it is null. Otherwise
 * it calls the matching listener method inside a try that sends any Throwable to the same
 * listener's handleThrowable. Callbacks with a returnValue take it as the first argument, and
 * exception callbacks take the thrown Throwable first. The class keeps no state besides the probe
 * field.
 */
package com.zendeno.agent.probe.builtin;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Static entry points called by instrumented code; each one forwards to the installed probe, if any.
 */
public class PM12JpTarget {

    /**
     * This is the single switch for every callback in this class: a non-null listener turns them
     * all on, and null turns each into an immediate return. It is a plain public static field with
     * no volatile or locking, which is why each method copies it into a local before using it.
     */
    public static IoProbeListener probe;

    public static void __ejt_i_enter_writeIo(Class nativeCallClass, Object instance) throws Throwable {
        // Reading the field once means the null check, the listener call and handleThrowable all
        // use the same listener, even if another thread replaces or clears the field in between.
        // Reading it again could pass the check and then dereference null.
        IoProbeListener probe = PM12JpTarget.probe;
        // With no listener installed the callback costs the caller one field read and nothing
        // else.
        if (probe == null) return;
        try {
            probe.enterWriteIo(nativeCallClass, instance);
        } catch (Throwable t) {
            // Any Throwable from the listener, Errors included, goes to that listener's own
            // handleThrowable rather than straight to the caller. Whatever escapes handleThrowable
            // propagates unchanged through the throws Throwable clause.
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_writeIo(Class nativeCallClass, Object instance) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitWriteIo(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Receives the Throwable ahead of the class and instance, the same order exceptionWriteIo
     * takes it in.
     */
    public static void __ejt_i_exception_writeIo(Throwable throwable, Class nativeCallClass, Object instance) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exceptionWriteIo(throwable, nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_readBytesIo(Class nativeCallClass, Object instance) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterReadBytesIo(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The int returnValue comes before the class and instance, matching exitReadBytesIo. It is
     * passed through untouched, so a value such as -1 reaches the listener as -1.
     */
    public static void __ejt_i_exit_readBytesIo(int returnValue, Class nativeCallClass, Object instance) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitReadBytesIo(returnValue, nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_readBytesIo(Throwable throwable, Class nativeCallClass, Object instance) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exceptionReadBytesIo(throwable, nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_writeBytesIo(Class nativeCallClass, Object instance) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterWriteBytesIo(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Unlike the exits that carry a returnValue, the extra int here is the last argument, both in
     * this entry point and in the listener call.
     */
    public static void __ejt_i_exit_writeBytesIo(Class nativeCallClass, Object instance, int param) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitWriteBytesIo(nativeCallClass, instance, param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_writeBytesIo(Throwable throwable, Class nativeCallClass, Object instance, int param) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exceptionWriteBytesIo(throwable, nativeCallClass, instance, param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The four Object arguments are cast to Process, String[], Map and String inside the try. An
     * argument of another type raises ClassCastException, which goes to handleThrowable. Null
     * arguments pass through as null, because casting null always succeeds.
     */
    public static void __ejt_i_exit_start(Object returnValue, Class nativeCallClass, Object instance, Object cmdarray, Object environment, Object dir) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitStart((Process) returnValue, nativeCallClass, instance, (String[]) cmdarray, (Map) environment, (String) dir);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_processGetOut(Object returnValue, Class nativeCallClass, Object instance) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitProcessGetOut((OutputStream) returnValue, nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The int returnValue is handed to exitWait as is; this class has no enter or exception
     * callback for wait.
     */
    public static void __ejt_i_exit_wait(int returnValue, Class nativeCallClass, Object instance) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitWait(returnValue, nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_readIo(Class nativeCallClass, Object instance) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterReadIo(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Same shape as __ejt_i_exit_readBytesIo: the int result first, forwarded unchanged to
     * exitReadIo.
     */
    public static void __ejt_i_exit_readIo(int returnValue, Class nativeCallClass, Object instance) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitReadIo(returnValue, nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_readIo(Throwable throwable, Class nativeCallClass, Object instance) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exceptionReadIo(throwable, nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Mirrors __ejt_i_exit_processGetOut on the input side: the result is cast to InputStream
     * inside the try, so a value of the wrong type reaches handleThrowable.
     */
    public static void __ejt_i_exit_processGetIn(Object returnValue, Class nativeCallClass, Object instance) throws Throwable {
        IoProbeListener probe = PM12JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitProcessGetIn((InputStream) returnValue, nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

}
