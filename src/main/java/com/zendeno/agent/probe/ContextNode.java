package com.zendeno.agent.probe;

/**
 * A node of a thread's call tree that work handed to other threads is linked to. Its remote
 * string is that of the call site it stands for.
 */
public class ContextNode extends ProbeHandler.CallSite {
    public ContextNode(String className, String methodName) {
        super(className, methodName);
    }

    /**
     * A node that the native core keeps only once a payload or a remote call is registered on it.
     */
    public static class Registrable extends ContextNode {
        public Registrable(String className, String methodName) {
            super(className, methodName);
        }
    }
}
