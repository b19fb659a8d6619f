package com.zendeno.agent.probe;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.Origin;

/**
 * Agent-wide services of the probes: the collector, the start time of the recording, timing and
 * error handling.
 */
public class ProbeHandler {
    /**
     * The time in ms at which recording started, or -1 while it has not.
     */
    public static volatile long startTime = -1;

    private static final JavaCollector javaCollector = new JavaCollector();

    public static JavaCollector getJavaCollector() {
        return javaCollector;
    }

    public static long currentTimeMicro() {
        return System.nanoTime() / 1000;
    }

    /**
     * Writes the snapshot id of a thread, its 8 bytes, into buf and returns their number.
     */
    public static int getSnapshotId(byte[] buf, long threadManagerId) {
        for (int i = 0; i < 8; i++) {
            buf[i] = (byte)(threadManagerId >>> (56 - 8 * i));
        }
        return 8;
    }

    /**
     * Starts the payload's timing and gives it the current thread.
     */
    public static void fillTimingAndId(ProbeContext2 context, BasePayloadInfo payload) {
        fillTiming(context, payload);
        payload.setThreadManagerId(Thread.currentThread().getId());
    }

    /**
     * Starts the payload's timing: its time is what passes from now, less what is added to it
     * before it is measured.
     */
    public static BasePayloadInfo fillTiming(ProbeContext2 context, BasePayloadInfo payload) {
        payload.discardTime();
        payload.setTimeStampMicro(currentTimeMicro());
        return payload;
    }

    /**
     * The call site of the current thread, with the ids that fillTimingAndId gives a payload.
     */
    public static Origin getOrigin(ProbeContext2 context) {
        return new Origin(0, Thread.currentThread().getId());
    }

    public static void handleThrowable(Throwable t) {
        handleThrowable(t, false);
    }

    /**
     * Has the native core keep the node, whose remote string leaves this JVM.
     */
    public static void registerCallSite(ContextNode.Registrable node) {
        com.zendeno.agent.ZendeNoThreadManager.getZendeNoThreadManager().register(node, 0);
    }

    /**
     * Has the native core keep the node, which payloads of the given flags are recorded under.
     */
    public static void registerPayload(ContextNode.Registrable node, int flags) {
        com.zendeno.agent.ZendeNoThreadManager.getZendeNoThreadManager().register(node, flags);
    }

    public static void handleThrowable(Throwable t, boolean interceptor) {
        System.err.println("ZendeNo> Error in " + (interceptor ? "interceptor" : "probe") + ": " + t);
        t.printStackTrace();
    }

    /**
     * A call site that the thread manager entered for an outgoing remote call. Its remote string
     * travels with the call; the called JVM reads it back with InterceptionKey.parse.
     */
    public static class CallSite {
        public static final String JVM = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
        private static final java.util.concurrent.atomic.AtomicLong lastId = new java.util.concurrent.atomic.AtomicLong();

        private final long id = lastId.incrementAndGet();
        private final String className;
        private final String methodName;

        public CallSite(String className, String methodName) {
            this.className = className;
            this.methodName = methodName;
        }

        public long getId() {
            return id;
        }

        /**
         * The JVM, the id of the call site in it and the calling method, separated by "/".
         */
        public String toRemoteString() {
            return JVM + "/" + id + "/" + className + "." + methodName;
        }
    }
}
