package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;

/**
 * The Cassandra probe (id -36): statements executed by the driver.
 */
public class CountDispatcher extends AbstractCallProbe {
    /**
     * The last probe created, so that MethodCallPayload can prefix payload names with the name of
     * the operation.
     */
    static CountDispatcher INSTANCE;

    public CountDispatcher() {
        INSTANCE = this;
    }

    String getOperationName(int index) {
        return metaData.getOperationName(index);
    }
}
