package com.zendeno.agent.probe;

/**
 * Base of the probes that are told at creation whether they record payloads; remote tracking
 * follows the call-site tracking of all probes.
 */
public abstract class AbstractProbe extends AbstractCallProbe {
    protected final boolean recording;

    protected AbstractProbe(boolean recording) {
        this.recording = recording;
    }

    protected boolean isRemoteTracking() {
        return isTracking();
    }

    protected boolean isRemoteTrackingUpdatePossible() {
        return isRemoteTracking();
    }
}
