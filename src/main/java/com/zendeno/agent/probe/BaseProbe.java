package com.zendeno.agent.probe;

/**
 * Base of the probes that hold shared state for several interceptors.
 */
public abstract class BaseProbe extends AbstractCallProbe {
}
