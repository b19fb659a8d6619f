package com.zendeno.agent.probe.context;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ZendeNoThreadManager;

/**
 * What a probe reaches of the agent core: the thread manager that keeps the call tree.
 */
public class ProbeAgentAccess {
    public ProbeThreadManager getProbeHandler() {
        return ZendeNoThreadManager.getZendeNoThreadManager();
    }
}
