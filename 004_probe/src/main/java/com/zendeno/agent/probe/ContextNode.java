package com.zendeno.agent.probe;

/**
 * A node of a thread's call tree that work handed to other threads is linked to.
 */
public class ContextNode {
}
