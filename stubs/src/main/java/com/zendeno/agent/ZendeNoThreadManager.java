package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.InterceptionKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the thread manager of the profiler's native core, which edits the recorded call
 * trees and is not rebuilt here. It keeps in memory, one line each, what it was told.
 */
public class ZendeNoThreadManager implements ProbeThreadManager {
    private static final ZendeNoThreadManager instance = new ZendeNoThreadManager();

    private final List<String> record = new ArrayList<>();
    private final AtomicLong lastHandle = new AtomicLong();
    private final ThreadLocal<Deque<ProbeHandler.CallSite>> callSites = ThreadLocal.withInitial(ArrayDeque::new);

    public static ZendeNoThreadManager getZendeNoThreadManager() {
        return instance;
    }

    public ProbeHandler.CallSite enterCallSite(String className, String methodName) {
        ProbeHandler.CallSite callSite = new ProbeHandler.CallSite(className, methodName);
        callSites.get().push(callSite);
        tell("enter call site " + callSite.toRemoteString());
        return callSite;
    }

    public void exitCallSite() {
        ProbeHandler.CallSite callSite = callSites.get().poll();
        tell("exit call site " + (callSite == null ? "(none)" : callSite.toRemoteString()));
    }

    public long enterInterceptionMethod(String name) {
        return enter("split " + name);
    }

    public long enterInterceptionMethod(InterceptionKey key) {
        return enter("remote call site " + key);
    }

    public void exitInterceptionMethod(long handle, Throwable exception) {
        tell("exit interception method #" + handle + (exception == null ? "" : " with " + exception));
    }

    /**
     * What the thread manager was told, in order.
     */
    public synchronized List<String> getRecord() {
        return new ArrayList<>(record);
    }

    private long enter(String what) {
        long handle = lastHandle.incrementAndGet();
        tell("enter interception method #" + handle + ": " + what);
        return handle;
    }

    private synchronized void tell(String what) {
        record.add(Thread.currentThread().getName() + ": " + what);
    }
}
