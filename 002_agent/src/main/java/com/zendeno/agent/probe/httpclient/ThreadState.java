package com.zendeno.agent.probe.httpclient;

/**
 * What the HTTP client probes keep for a thread.
 */
public class ThreadState {
}
