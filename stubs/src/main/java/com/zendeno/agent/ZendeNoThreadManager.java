/*
 * Call sites entered without async go on a per-thread stack that exitCallSite pops, logging (none)
 * when the stack is empty; async ones are only logged. Interception methods get handles counting
 * up from 1 across all threads.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ContextNode;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.InterceptionKey;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the thread manager of the profiler's native core, which edits the recorded call
 * trees and is not rebuilt here. What it is told goes into the record of the Agent stand-in.
 */
public class ZendeNoThreadManager implements ProbeThreadManager {
    private static final ZendeNoThreadManager instance = new ZendeNoThreadManager();

    private final AtomicLong lastHandle = new AtomicLong();
    private final ThreadLocal<Deque<ProbeHandler.CallSite>> callSites = ThreadLocal.withInitial(ArrayDeque::new);

    public static ZendeNoThreadManager getZendeNoThreadManager() {
        return instance;
    }

    public ProbeHandler.CallSite enterCallSite(String className, String methodName) {
        ProbeHandler.CallSite callSite = new ProbeHandler.CallSite(className, methodName);
        callSites.get().push(callSite);
        Agent.tell("enter call site " + callSite.toRemoteString());
        return callSite;
    }

    public void exitCallSite() {
        ProbeHandler.CallSite callSite = callSites.get().poll();
        Agent.tell("exit call site " + (callSite == null ? "(none)" : callSite.toRemoteString()));
    }

    public ProbeHandler.CallSite enterCallSite(String className, String methodName, boolean async) {
        if (!async) {
            return enterCallSite(className, methodName);
        }
        ProbeHandler.CallSite callSite = new ProbeHandler.CallSite(className, methodName);
        Agent.tell("enter async call site " + callSite.toRemoteString());
        return callSite;
    }

    public void fillAsync(ContextNode node, BasePayloadInfo payload, int flags) {
        ProbeHandler.fillTimingAndId(null, payload);
        Agent.tell("async payload" + (node == null ? "" : " under " + node.toRemoteString()));
    }

    public ContextNode createDeferredAsyncSite(boolean remoteTracking, boolean recording, int flags) {
        return remoteTracking || recording ? new ContextNode.Registrable(Thread.currentThread().getName(), "deferred") : null;
    }

    public void register(ContextNode node, int flags) {
        Agent.tell("register " + node.toRemoteString() + " for " + flags);
    }

    public long enterInterceptionMethod(String name) {
        return enter("split " + name);
    }

    public long enterInterceptionMethod(InterceptionKey key) {
        return enter("remote call site " + key);
    }

    public void exitInterceptionMethod(long handle, Throwable exception) {
        Agent.tell("exit interception method #" + handle + (exception == null ? "" : " with " + exception));
    }

    private long enter(String what) {
        long handle = lastHandle.incrementAndGet();
        Agent.tell("enter interception method #" + handle + ": " + what);
        return handle;
    }
}
