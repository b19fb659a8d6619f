package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class MethodCallPayload extends BasePayloadInfo {

    private int methodIndex;
    private String pendingName;

    public MethodCallPayload(ProbeContext2 probeContext2, int methodIndex, String s) {
        // The display name is the operation name for methodIndex followed by s.
        super(probeContext2, CountDispatcher.INSTANCE.getOperationName(methodIndex) + s);
        this.methodIndex = methodIndex;
        pendingName = s;
    }

    final int getMethodIndex() {
        return methodIndex;
    }

    @Override
    public int getType() {
        return -36;
    }

    /**
     * Returns the pending name once and clears it, so every later call returns null.
     */
    public String takeName() {
        try {
            return pendingName;
        } finally {
            pendingName = null;
        }
    }
}
