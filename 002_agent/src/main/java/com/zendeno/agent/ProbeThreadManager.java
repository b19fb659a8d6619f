package com.zendeno.agent;

/**
 * The profiler's thread manager as the probes and interceptors see it.
 */
public interface ProbeThreadManager {
    /**
     * Enters a call site for a call that leaves this JVM, on the current thread.
     */
    com.zendeno.agent.probe.ProbeHandler.CallSite enterCallSite(String className, String methodName);

    void exitCallSite();

    /**
     * Enters a node that splits the current thread's call tree under the given name; returns the
     * handle that exitInterceptionMethod takes.
     */
    long enterInterceptionMethod(String name);

    /**
     * Enters a node that links the current thread's call tree to the call site of another JVM.
     */
    long enterInterceptionMethod(com.zendeno.agent.probe.structures.InterceptionKey key);

    void exitInterceptionMethod(long handle, Throwable exception);
}
