package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;

/**
 * The web service probe (id -33): web service calls of clients and endpoints.
 */
public class ProbeDispatcher extends AbstractCallProbe {
}
