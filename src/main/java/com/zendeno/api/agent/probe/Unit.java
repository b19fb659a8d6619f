package com.zendeno.api.agent.probe;

/**
 * The unit of a custom telemetry.
 */
public enum Unit {
    PLAIN,
    MICROSECONDS
}
