/*
 * Holds a thread's timed load or query and a nested timing span inside it. start opens the span
 * only when an operation exists and sets running, which keeps recordPayload from attaching to the
 * operation. finishOperationTiming subtracts the span, and reset clears the operation and span but
 * not pendingTag or running.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.api.agent.probe.InterceptorContext;

class TimingState {
    JpaOperationPayload operation;
    BasePayloadInfo timing;
    boolean unused;
    public OperationTag pendingTag;
    boolean running;

    public void reset() {
        this.operation = null;
        this.timing = null;
    }

    public void start(ProbeContext2 context) {
        if (operation != null) {
            running = true;
            timing = ProbeHandler.fillTiming(context, new BasePayloadInfo());
        }
    }

    public void stop(InterceptorContext context) {
        if (timing != null) {
            timing.calculateTime(context);
        }
        running = false;
    }
}
