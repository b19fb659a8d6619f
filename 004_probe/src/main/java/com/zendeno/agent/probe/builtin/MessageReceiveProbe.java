package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;

/**
 * The JMS probe (id -2): messages received with receive and by message listeners.
 */
public class MessageReceiveProbe extends AbstractCallProbe {
}
