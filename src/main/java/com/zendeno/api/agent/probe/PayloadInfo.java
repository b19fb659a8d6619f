package com.zendeno.api.agent.probe;

/**
 * A payload whose time is measured from its start to calculateTime.
 */
public interface PayloadInfo {
    PayloadInfo calculateTime(InterceptorContext ctx);

    PayloadInfo discardTime();
}
