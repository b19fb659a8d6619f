/*
 * One thread's probe state: the timed operation, the batch, the current entity operation, the
 * origin stack and the entity operations awaiting a batch.
 */
package com.zendeno.agent.probe.builtin.persistence;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ThreadState {
    public TimingState timing = new TimingState();
    public BatchPayloadInfo batch = new BatchPayloadInfo();
    public OperationSlot current = new OperationSlot();
    public LinkedList origins = new LinkedList();
    public Map entityOperations = new HashMap();
}
