package com.zendeno.agent.probe;

/**
 * Settings of a probe, read from the session config.
 */
public abstract class ProbeSettings {
}
