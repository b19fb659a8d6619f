package com.zendeno.agent.probe.payload;

/**
 * A merged payload that holds the sums only, not the payloads merged into it.
 */
public class SummaryPayload extends MergedPayload {
    public SummaryPayload(BasePayloadInfo payload) {
        super(payload);
        grouped.clear();
    }

    @Override
    public void merge(MergedPayload payload) {
        merge((BasePayloadInfo)payload);
    }
}
