package com.zendeno.agent.probe;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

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

    public static BasePayloadInfo fillTiming(ProbeContext2 context, BasePayloadInfo payload) {
        payload.setTimeStampMicro(currentTimeMicro());
        return payload;
    }

    public static void handleThrowable(Throwable t) {
        handleThrowable(t, false);
    }

    public static void handleThrowable(Throwable t, boolean interceptor) {
        System.err.println("ZendeNo> Error in " + (interceptor ? "interceptor" : "probe") + ": " + t);
        t.printStackTrace();
    }
}
