/*
 * Payload for one RMI client or server call, named by RmiCallProbe. Its constructor stamps timing
 * and id from the probe context when it is created.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class RemoteCallPayload extends BasePayloadInfo {

    public RemoteCallPayload(ProbeContext2 probeContext2, String name) {
        super(probeContext2, name);
        ProbeHandler.fillTimingAndId(probeContext2, this);
    }

    @Override
    public int getType() {
        return -32;
    }

}
