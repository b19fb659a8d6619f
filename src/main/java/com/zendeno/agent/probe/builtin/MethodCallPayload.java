/*
 * A payload whose display name is the operation name that CountDispatcher gives for methodIndex,
 * followed by a name. It keeps the index, and keeps the raw name until takeName hands it out.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class MethodCallPayload extends BasePayloadInfo {

    private int methodIndex;
    private String pendingName;

    public MethodCallPayload(ProbeContext2 probeContext2, int methodIndex, String name) {
        // The display name is the operation name for methodIndex followed by name.
        super(probeContext2, CountDispatcher.INSTANCE.getOperationName(methodIndex) + name);
        this.methodIndex = methodIndex;
        pendingName = name;
    }

    final int getMethodIndex() {
        return methodIndex;
    }

    @Override
    public int getType() {
        return -36;
    }

    /**
     * Returns the pending name only once. The finally block clears it after the return value is
     * taken, so every later call returns null.
     */
    public String takeName() {
        try {
            return pendingName;
        } finally {
            pendingName = null;
        }
    }
}
