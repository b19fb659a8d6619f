package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.util.collections.ObjectKeyedMap;
import com.zendeno.agent.util.collections.OriginStack;

import java.util.Map;

/**
 * All per-thread probe state, reached only through the owning thread's ThreadLocal.
 */
public class ThreadState {
    public TimingState timing = new TimingState();
    public BatchPayloadInfo batch = new BatchPayloadInfo();
    public OperationSlot current = new OperationSlot();
    public OriginStack origins = new OriginStack();
    public Map entityOperations = new ObjectKeyedMap();
}
