package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;

/**
 * The process probe (id -12): started processes and their streams.
 */
public class IoProbeListener extends AbstractCallProbe {
}
