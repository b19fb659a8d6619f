package com.zendeno.agent;

import com.zendeno.agent.scripts.RunScript;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A script for the trigger tests: it counts its runs and prints them.
 */
public class CountingScript extends RunScript {
    public static final AtomicInteger RUNS = new AtomicInteger();

    public void run(AgentInstance agent) {
        System.out.println("counting script run " + RUNS.incrementAndGet() + " with agent " + (agent != null));
    }
}
