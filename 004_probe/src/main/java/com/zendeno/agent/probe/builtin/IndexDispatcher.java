package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;

/**
 * The servlet probe (id -4): requests handled by servlets.
 */
public class IndexDispatcher extends AbstractCallProbe {
}
