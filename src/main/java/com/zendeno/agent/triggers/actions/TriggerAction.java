package com.zendeno.agent.triggers.actions;

/**
 * What a trigger does when it fires.
 */
public abstract class TriggerAction {
    public abstract void execute();
}
