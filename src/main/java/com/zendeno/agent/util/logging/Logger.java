package com.zendeno.agent.util.logging;

/**
 * Takes the agent's messages.
 */
public interface Logger {
    void log(String message);
}
