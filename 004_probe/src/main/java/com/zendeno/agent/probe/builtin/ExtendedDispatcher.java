package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.structures.MetaDataImpl;

/**
 * The HBase probe (id -37): table operations of the client.
 */
public class ExtendedDispatcher extends AbstractCallProbe {
    /**
     * Static so that OperationPayload can prefix payload names with the name of the operation;
     * each new probe overwrites it.
     */
    static MetaDataImpl operationNameProvider;

    public ExtendedDispatcher() {
        operationNameProvider = metaData;
    }
}
