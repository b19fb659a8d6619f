package com.zendeno.agent.probe;

/**
 * The id and name given to custom probes with equal meta data. An id of 0 means no payloads.
 */
class CustomProbeInfo {
    int probeId;
    String name;
}
