package com.zendeno.api.agent.probe;

/**
 * A probe that fills one int per custom telemetry at each sample.
 */
public interface TelemetryProbe extends Probe {
    void fillTelemetryData(ProbeContext probeContext, int[] telemetryValues);
}
