package com.zendeno.api.agent.probe;

/**
 * The context through which a probe records its data.
 */
public interface ProbeContext {
}
