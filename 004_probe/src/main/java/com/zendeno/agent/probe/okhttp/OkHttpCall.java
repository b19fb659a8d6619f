package com.zendeno.agent.probe.okhttp;

/**
 * The OkHttp call object as the HTTP client hooks take it.
 */
public interface OkHttpCall {
}
