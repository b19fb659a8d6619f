/*
 * Default InterceptorRecorder that hands each operation to a process-wide facility: the ZendeNo
 * thread manager singleton, ProbeHandler for errors, and the call-tree recording flag of
 * InstrumentationCallee.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ProbeHandler;

class DefaultInterceptorRecorder implements InterceptorRecorder {

    final InterceptorProbe probe;

    DefaultInterceptorRecorder(InterceptorProbe probe) {
        this.probe = probe;
    }

    public ProbeThreadManager getThreadManager() {
        // Returns the shared singleton on every call, so all probes using this recorder see the
        // same manager.
        return ZendeNoThreadManager.getZendeNoThreadManager();
    }

    public void handleThrowable(Throwable t) throws Throwable {
        ProbeHandler.handleThrowable(t, true);
    }

    public boolean isRecording() {
        return InstrumentationCallee.isCallTreeRecording();
    }

}
