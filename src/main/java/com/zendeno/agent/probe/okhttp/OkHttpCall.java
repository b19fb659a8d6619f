package com.zendeno.agent.probe.okhttp;

/**
 * The OkHttp call (RealCall), or an exchange of it (Exchange), as the call hooks take it; the
 * probe adds it to both.
 */
public interface OkHttpCall {
}
