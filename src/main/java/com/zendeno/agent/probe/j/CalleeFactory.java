package com.zendeno.agent.probe.j;

/**
 * Base of the generated factories: each creates the Wrapper subclass of one callee name for one
 * wrapped interface.
 */
public abstract class CalleeFactory {
    private String className;
    private Class wrappedClass;

    public abstract Wrapper create(Object delegate, Object payload, Object data, int type);

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setWrappedClass(Class wrappedClass) {
        this.wrappedClass = wrappedClass;
    }
}
