package com.zendeno.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the profiler's native core, which records thread states, thread names, thread
 * starts and exceptional-method runs and is not rebuilt here. It keeps in memory, one line each,
 * what it was told.
 */
public class Agent {
    private static final List<String> record = new ArrayList<>();

    /**
     * Marks the current invocation as a run of an exceptional method.
     */
    public static void enterExceptionalMethod() {
        tell("enter exceptional method");
    }

    /**
     * Shows the current thread in the given state until resetOverrideThreadStatus.
     */
    public static void setOverrideThreadStatus(int status) {
        tell("override thread status " + status);
    }

    public static void resetOverrideThreadStatus() {
        tell("reset thread status");
    }

    public static void setThreadName(Thread thread, String name) {
        tell("thread " + thread.getId() + " named " + name);
    }

    public static void registerThreadStart(Object thread) {
        tell("start thread " + ((Thread)thread).getId());
    }

    /**
     * What the core was told, in order.
     */
    public static synchronized List<String> getRecord() {
        return new ArrayList<>(record);
    }

    static synchronized void tell(String what) {
        record.add(Thread.currentThread().getName() + ": " + what);
    }
}
