package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;

/**
 * The JNDI probe (id -3): naming lookups.
 */
public class ErrorDispatcher extends AbstractCallProbe {
}
