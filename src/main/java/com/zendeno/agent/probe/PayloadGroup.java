/*
 * Collects MergedPayload entries that share one summary node. The first added payload seeds the
 * aggregate, as a SummaryPayload when absoluteOnly is set and as a MergedPayload otherwise, and
 * later payloads are merged into it. Equality and hash code use the aggregate's descriptor ID, so
 * addPayload must run before a group is compared, hashed or written.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.payload.MergedPayload;
import com.zendeno.agent.probe.payload.SummaryPayload;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Groups payloads that are merged into a common summary node.
 * Two groups are equal if their aggregates have the same descriptor ID.
 */
class PayloadGroup {
    MergedPayload aggregate;
    ArrayList payloads = new ArrayList();

    public void addPayload(MergedPayload payloadEntry, boolean absoluteOnly) {
        payloads.add(payloadEntry);
        if (aggregate == null) {
            aggregate = absoluteOnly ? new SummaryPayload(payloadEntry) : new MergedPayload(payloadEntry);
        } else {
            aggregate.merge(payloadEntry);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PayloadGroup) {
            PayloadGroup payloadGroup = (PayloadGroup)obj;
            if (aggregate.getZendeNoDescriptor().getId() == payloadGroup.aggregate.getZendeNoDescriptor().getId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return aggregate.getZendeNoDescriptor().getId();
    }

    public void write(DataOutputStream out, int maxNumGroupedPayloads, Set uniqueQueries) throws IOException {
        // A true flag precedes the aggregate's own data in the stream.
        out.writeBoolean(true);
        aggregate.write(out, maxNumGroupedPayloads, uniqueQueries);
    }

}
