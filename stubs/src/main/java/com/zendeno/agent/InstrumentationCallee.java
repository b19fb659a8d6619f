package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;

/**
 * Stand-in for the part of the profiler's native core that tells whether call trees are being
 * recorded; it is not rebuilt here.
 */
public class InstrumentationCallee {
    /**
     * Call trees are recorded together with the probes, from the start of the recording.
     */
    public static boolean isCallTreeRecording() {
        return ProbeHandler.startTime != -1;
    }
}
