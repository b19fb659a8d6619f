package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * A JDBC statement: the payload name is the operation name and the SQL; the detail text, with the
 * parameters or the batch size, goes to the event.
 */
class SqlPayload extends BasePayloadInfo {
    final int operationType;
    String detailText;

    SqlPayload(ProbeContext2 contextImpl, int operationType, String sql, String detailText) {
        super(contextImpl, SqlStatementProbe.sharedMetaData.getOperationName(operationType) + sql);
        this.operationType = operationType;
        this.detailText = detailText;
    }

    @Override
    public int getType() {
        return -1;
    }
}
