package com.zendeno.agent.probe.http.netty;

/**
 * Given by the weaver to the Netty HTTP/1.1 codec classes whose hooks take them as context.
 */
public interface ChannelContext {
}
