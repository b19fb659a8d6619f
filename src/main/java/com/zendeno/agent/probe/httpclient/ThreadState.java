package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.ContextNode;

/**
 * What the HTTP client probes keep for a thread: the node that work run for another thread is
 * linked to, and the thread manager that enters call sites and async nodes.
 */
public class ThreadState {
    public ContextNode node;
    public final ProbeThreadManager callSiteManager = ZendeNoThreadManager.getZendeNoThreadManager();
}
