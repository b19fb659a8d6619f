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
     * Enters a call site as the two-argument form does; an async one is left to the call it
     * starts, so no exitCallSite follows it.
     */
    com.zendeno.agent.probe.ProbeHandler.CallSite enterCallSite(String className, String methodName, boolean async);

    /**
     * Starts the payload's timing and links it to the node (the current thread when null): it is
     * recorded later, on another thread, in that call tree.
     */
    void fillAsync(com.zendeno.agent.probe.ContextNode node, com.zendeno.agent.probe.payload.BasePayloadInfo payload, int flags);

    /**
     * A node under the current thread's call tree for work that runs later, kept once something
     * is registered on it; null when neither tracking nor recording asks for one.
     */
    com.zendeno.agent.probe.ContextNode createDeferredAsyncSite(boolean remoteTracking, boolean recording, int flags);

    /**
     * Keeps a deferred node; flags tell what is recorded under it (0 for a remote call).
     */
    void register(com.zendeno.agent.probe.ContextNode node, int flags);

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
