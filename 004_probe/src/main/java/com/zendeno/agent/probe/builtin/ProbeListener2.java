package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;

/**
 * The file probe (id -10): file opens, reads and writes.
 */
public class ProbeListener2 extends AbstractCallProbe {
}
