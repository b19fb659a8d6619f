package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;

/**
 * The socket probe (id -11): socket connects, accepts, reads and writes.
 */
public class ProbeListener extends AbstractCallProbe {
}
