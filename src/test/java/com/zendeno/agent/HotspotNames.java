package com.zendeno.agent;

import com.zendeno.agent.scripts.HttpClientHotspotScript;

/**
 * A hotspot script for the HTTP client tests: it names requests by their query and leaves
 * /async requests unrecorded.
 */
public class HotspotNames extends HttpClientHotspotScript {
    public String getName(AgentInstance agent, String url) {
        return url.contains("/async") ? null : "java call " + url.substring(url.indexOf('?'));
    }
}
