package com.zendeno.agent.probe.http.netty;

/**
 * Given by the weaver to the Netty HTTP/2 classes whose hooks take them as context.
 */
public interface Http2Context {
}
