package com.zendeno.agent.util.logging;

/**
 * Takes the agent's messages.
 */
public interface b {
    void a(String message);
}
