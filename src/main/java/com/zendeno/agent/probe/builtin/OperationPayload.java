/*
 * Holds an operation id and a text that can be taken once, labeled for the base class by the
 * operation's looked-up name.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class OperationPayload extends BasePayloadInfo {
    private int operationId;
    private String pendingText;

    public OperationPayload(ProbeContext2 probeContext, int operationId, String mode, String text) {
        // The mode is appended straight onto the name, with no separator.
        super(probeContext, ExtendedDispatcher.operationNameProvider.getOperationName(operationId) + mode);
        this.operationId = operationId;
        this.pendingText = text;
    }

    final int getOperationId() {
        return operationId;
    }

    @Override
    public int getType() {
        return -37;
    }

    /**
     * Returns the pending text and clears it, so it is handed out only once.
     */
    public String takeText() {
        try {
            return pendingText;
        } finally {
            // The return value is captured before this runs, so the caller still gets the text;
            // later calls return null.
            pendingText = null;
        }
    }
}
