/*
 * Daemon thread that keeps waking up, every 100 ms while ProbeHandler.startTime is set and every
 * 1000 ms while it is -1. When startTime is set, it passes the milliseconds elapsed since
 * startTime to the sample method of each active sampler's dispatcher; otherwise it clears those
 * dispatchers. setSamplers must be called before the thread starts.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.definition.ProbeContext2;

/**
 * Samples the timing of telemetry dispatchers.
 */
class SamplerThread extends Thread {
    private ProbeContext2[] samplers;

    SamplerThread() {
        super("_zendeno_control_sampler");
        setDaemon(true);
    }

    public void setSamplers(ProbeContext2[] samplers) {
        this.samplers = samplers;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // An interrupt only cuts the sleep short; the loop keeps running.
                Thread.sleep(ProbeHandler.startTime != -1 ? 100 : 1000);
            } catch (InterruptedException ignore) {
            }
            // Read once, so every sampler in a pass gets the same elapsed time.
            long start = ProbeHandler.startTime;
            if (start > -1) {
                long time = System.currentTimeMillis() - start;
                for (int i = 0; i < samplers.length; i++) {
                    ProbeContext2 probeContext = samplers[i];
                    if (probeContext.isInactive()) {
                        continue;
                    }
                    probeContext.getDispatcher().sample(time);
                }
            } else {
                for (int i = 0; i < samplers.length; i++) {
                    ProbeContext2 probeContext = samplers[i];
                    if (probeContext.isInactive()) {
                        continue;
                    }
                    probeContext.getDispatcher().clear();
                }
            }
        }
    }
}
