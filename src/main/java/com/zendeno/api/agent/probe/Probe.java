package com.zendeno.api.agent.probe;

/**
 * A probe: its meta data and the methods it intercepts.
 */
public interface Probe {
    ProbeMetaData getMetaData();

    InterceptionMethod[] getInterceptionMethods();
}
