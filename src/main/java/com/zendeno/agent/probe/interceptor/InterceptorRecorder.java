/*
 * Services an interceptor probe uses: a thread manager, error handling, and a recording check.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.ProbeThreadManager;

public interface InterceptorRecorder {

    ProbeThreadManager getThreadManager();

    void handleThrowable(Throwable t) throws Throwable;

    boolean isRecording();
}
