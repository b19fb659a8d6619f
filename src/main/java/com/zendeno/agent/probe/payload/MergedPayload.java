package com.zendeno.agent.probe.payload;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A payload that sums up the payloads merged into it and keeps them.
 */
public class MergedPayload extends PayloadEntry {
    protected final List<BasePayloadInfo> grouped = new ArrayList<>();

    public MergedPayload(BasePayloadInfo payload) {
        super(payload);
        grouped.add(payload);
    }

    public void merge(MergedPayload payload) {
        super.merge(payload);
        grouped.add(payload);
    }

    /**
     * Writes the sum, the number of grouped payloads that follow, at most maxNumGroupedPayloads
     * of them, and adds their descriptions to uniqueQueries.
     */
    public void write(DataOutputStream out, int maxNumGroupedPayloads, Set uniqueQueries) throws IOException {
        write(out);
        int count = Math.min(maxNumGroupedPayloads, grouped.size());
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            BasePayloadInfo payload = grouped.get(i);
            payload.write(out);
            uniqueQueries.add(payload.getDescription());
        }
    }
}
