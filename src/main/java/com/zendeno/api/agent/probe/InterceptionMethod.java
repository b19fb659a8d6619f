/*
 * Holds the class, method name and optional signature of one intercepted method. Only the
 * signature can change later, through the setter that subclasses such as InterceptionMethodBuilder
 * make public.
 */
package com.zendeno.api.agent.probe;

/**
 * A method that a probe intercepts. A null signature stands for all overloads.
 */
public class InterceptionMethod {
    private final String className;
    private final String methodName;
    private String methodSignature;

    public InterceptionMethod(String className, String methodName, String methodSignature) {
        this.className = className;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    /**
     * Protected, so only subclasses can narrow the signature, or clear it to null, after
     * construction.
     */
    protected void setMethodSignature(String methodSignature) {
        this.methodSignature = methodSignature;
    }
}
