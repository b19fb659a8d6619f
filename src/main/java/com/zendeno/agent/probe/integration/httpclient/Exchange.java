package com.zendeno.agent.probe.integration.httpclient;

/**
 * Given by the weaver to the HttpClient 5 classes whose hooks take them as exchange.
 */
public interface Exchange {
}
