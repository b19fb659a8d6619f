package com.zendeno.agent.probe.definition;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.api.agent.probe.Probe;

/**
 * What the interception machinery finds for a probe id: the probe and the context it records
 * into.
 */
public interface ProbeEntry {
    Probe getProbe();

    ProbeContext2 getContext();
}
