package com.zendeno.agent.triggers.actions;

/**
 * An action with a form that completes at once, for the JVM's shutdown.
 */
public interface ImmediateAction {
    void executeImmediate();
}
