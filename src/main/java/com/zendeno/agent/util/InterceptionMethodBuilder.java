package com.zendeno.agent.util;

import com.zendeno.api.agent.probe.InterceptionMethod;

/**
 * An interception with what the weaver needs: the hook name, the arguments handed to the hooks,
 * the flags that choose the hooks, the class that holds them and the probe id. Class names are
 * accepted in dotted and in internal form.
 */
public class InterceptionMethodBuilder extends InterceptionMethod {
    private final int flags;
    private String name;
    private int[] argumentIndices;
    private String targetClass;
    private int probeId;
    private String[] interfaces = new String[0];
    private String patchedCalls;
    private boolean allArguments;

    public InterceptionMethodBuilder(String className, String methodName, String signature, int flags) {
        super(className.replace('/', '.'), methodName, signature);
        this.flags = flags;
    }

    public InterceptionMethodBuilder build() {
        return this;
    }

    /**
     * The hook methods are __ejt_i_enter_NAME, __ejt_i_exit_NAME and __ejt_i_exception_NAME.
     */
    public InterceptionMethodBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public InterceptionMethodBuilder withArgumentIndices(int... argumentIndices) {
        this.argumentIndices = argumentIndices;
        return this;
    }

    /**
     * Interfaces the woven class is given when it is loaded, so that hooks can cast it to them.
     */
    public InterceptionMethodBuilder withInterfaces(String... interfaces) {
        this.interfaces = interfaces;
        return this;
    }

    /**
     * The patch hook runs, in place of on entry, at each call the method makes that takes the
     * type (dotted name) at the chosen argument, and replaces that argument of the call.
     */
    public InterceptionMethodBuilder withPatchedCalls(String type) {
        this.patchedCalls = type;
        return this;
    }

    public InterceptionMethodBuilder withAllArguments() {
        this.argumentIndices = null;
        this.allArguments = true;
        return this;
    }

    public void setTargetClass(String targetClass) {
        this.targetClass = targetClass;
    }

    public void setProbeId(int probeId) {
        this.probeId = probeId;
    }

    @Override
    public void setMethodSignature(String methodSignature) {
        super.setMethodSignature(methodSignature);
    }

    public String getName() {
        return name;
    }

    public int[] getArgumentIndices() {
        return argumentIndices;
    }

    public boolean isAllArguments() {
        return allArguments;
    }

    public int getFlags() {
        return flags;
    }

    public String getTargetClass() {
        return targetClass;
    }

    public String[] getInterfaces() {
        return interfaces;
    }

    public String getPatchedCalls() {
        return patchedCalls;
    }

    public int getProbeId() {
        return probeId;
    }
}
