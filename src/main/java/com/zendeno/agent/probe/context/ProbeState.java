/*
 * Three settings for a probe: switched on, switched off, or left as it is.
 */
package com.zendeno.agent.probe.context;

public enum ProbeState {
    ENABLED,
    DISABLED,
    UNCHANGED
}
