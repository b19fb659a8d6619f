package com.zendeno.agent.probe.structures;

/**
 * The call site a payload belongs to: the id of its call tree and the id of its thread.
 */
public class Origin {
    private final int callTreeId;
    private final long threadManagerId;

    public Origin(int callTreeId, long threadManagerId) {
        this.callTreeId = callTreeId;
        this.threadManagerId = threadManagerId;
    }

    public Origin(Origin origin) {
        this(origin.callTreeId, origin.threadManagerId);
    }

    public int getCallTreeId() {
        return callTreeId;
    }

    public long getThreadManagerId() {
        return threadManagerId;
    }
}
