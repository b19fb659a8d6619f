/*
 * Payload entry for one MongoDB operation, created by the MongoDbProbe record handlers and read
 * back by its finishOperation.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class MongoOperationInfo extends BasePayloadInfo {

    private int operationType;

    private String detailText;

    public MongoOperationInfo(ProbeContext2 contextImpl, int operationType, String operation, String detailText) {
        // The name is the type name from the probe's shared metadata followed by the operation
        // text; a MongoDbProbe must be constructed first.
        super(contextImpl, MongoDbProbe.sharedMetaData.getOperationName(operationType) + operation);
        this.operationType = operationType;
        this.detailText = detailText;
    }

    final int getOperationType() {
        return operationType;
    }

    @Override
    public int getType() {
        return -35;
    }

    /**
     * Returns the text once and clears it; a second call gives null.
     */
    public String takeDetailText() {
        try {
            return detailText;
        } finally {
            detailText = null;
        }
    }
}
