package com.zendeno.api.agent.probe;

/**
 * The context handed to the interception callbacks of a probe.
 */
public interface InterceptorContext extends ProbeContext {
    boolean isRecording();
}
