package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

/**
 * Its actions are run by TriggerManager.handleShutdownActions when the JVM exits.
 */
public class JvmStopTrigger extends RuntimeTrigger {
    public JvmStopTrigger(XMLElement eventElement) {
        super(eventElement);
    }
}
