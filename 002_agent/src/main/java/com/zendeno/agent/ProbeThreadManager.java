package com.zendeno.agent;

/**
 * The profiler's thread manager as the probes and interceptors see it.
 */
public interface ProbeThreadManager {
}
