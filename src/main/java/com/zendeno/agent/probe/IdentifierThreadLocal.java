package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.MethodIdentifier;

/**
 * One MethodIdentifier per thread, which a script probe re-inits for each call.
 */
class IdentifierThreadLocal extends ThreadLocal {
    private final ScriptProbe owner;

    IdentifierThreadLocal(ScriptProbe owner) {
        this.owner = owner;
    }

    @Override
    protected Object initialValue() {
        return new MethodIdentifier();
    }
}
