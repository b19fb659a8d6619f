package com.zendeno.agent;

/**
 * Stand-in for the monitor and sleep tracking of the profiler's native core, which is not rebuilt
 * here. What it is told goes into the record of the Agent stand-in.
 */
public class LockManager {
    /**
     * Shows the thread as sleeping from a call with true to the next call with false.
     */
    public static void handleSleep(Thread thread, boolean sleeping) {
        Agent.tell("thread " + thread.getId() + (sleeping ? " sleeps" : " wakes"));
    }
}
