package com.zendeno.agent.scripts;

import com.zendeno.agent.AgentInstance;
import com.zendeno.agent.util.Script;

/**
 * A script that names the requests of the HTTP client probe: it gets the request's URL and
 * returns the name to record it under, or null to leave it unrecorded.
 */
public abstract class HttpClientHotspotScript implements Script {
    public abstract String getName(AgentInstance agent, String url) throws Exception;

    public Object evaluate(Object[] params) throws Exception {
        return getName((AgentInstance)params[0], (String)params[1]);
    }
}
