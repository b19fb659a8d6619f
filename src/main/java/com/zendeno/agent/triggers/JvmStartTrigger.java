package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

/**
 * Fires once when the agent starts; not again when the config is reloaded.
 */
public class JvmStartTrigger extends RuntimeTrigger {
    public JvmStartTrigger(XMLElement eventElement, boolean reInit) {
        super(eventElement);
        if (!reInit)
            fire();
    }
}
