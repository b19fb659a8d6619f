/*
 * Turns the bucketed payload arrays stored per payload ID into collections of payload entries.
 * collectPayloads gathers every non-empty payload for the requested IDs. With one ID it returns
 * the payloads as they are; with several it merges equal entries. filterByCallTree and
 * filterByThread pick payloads by call tree or by thread and merge them into MergedPayload or
 * SummaryPayload entries. Each public method first clears the aggregates map and the filtered list
 * it uses, so a returned collection is this object's own storage and changes on the next call.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MergedPayload;
import com.zendeno.agent.probe.payload.PayloadEntry;
import com.zendeno.agent.probe.payload.SummaryPayload;
import com.zendeno.agent.probe.structures.PayloadBuckets;
import com.zendeno.agent.util.collections.primitive.LongHashSet;
import com.zendeno.agent.util.collections.primitive.LongSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class PayloadAggregator {
    /**
     * Each entry is stored as both key and value, so a lookup with a new entry returns the equal
     * entry already kept, which then absorbs the merge; keySet therefore yields one entry per
     * group of equal entries.
     */
    private HashMap aggregates = new HashMap();
    private ArrayList filtered = new ArrayList();

    // accept only those payloads belonging to the specified payload IDs
    public Collection collectPayloads(Map allPayloads, int[] payloadIDs) {
        // With one ID nothing has to be merged, so the payload objects themselves are returned
        // rather than wrapped entries.
        if (payloadIDs.length == 1) {
            // single payload ID - don't have to aggregate
            filtered.clear();
            PayloadBuckets payloadBuckets = (PayloadBuckets)allPayloads.get(payloadIDs[0]);
            if (payloadBuckets == null) {
                return filtered; // no data
            }
            BasePayloadInfo[] payloads;
            payloads = payloadBuckets.payloads;
            if (payloads != null) {
                // The two loops visit each slot once, first the slots before position and then
                // those from position to the end. With four slots and position 1 the order is 0,
                // 1, 2, 3; a position past the array end leaves the second loop empty. Only slots
                // with a positive count are kept.
                for (int i=0; i<payloads.length && i<payloadBuckets.position; i++) {
                    if (payloads[i] != null && payloads[i].getCount() > 0) {
                        filtered.add(payloads[i]);
                    }
                }
                for (int i=payloadBuckets.position; i<payloads.length; i++) {
                    if (payloads[i] != null && payloads[i].getCount() > 0) {
                        filtered.add(payloads[i]);
                    }
                }
            }
            return filtered;
        }

        aggregates.clear();
        for (int i = 0, payloadIDsLength = payloadIDs.length; i < payloadIDsLength; i++) {
            int payloadID = payloadIDs[i];
            PayloadBuckets payloadBuckets = (PayloadBuckets)allPayloads.get(payloadID);
            if (payloadBuckets == null) {
                continue; // no data
            }
            BasePayloadInfo[] payloads;
            payloads = payloadBuckets.payloads;
            if (payloads != null) {
                for (int j = 0; j < payloads.length && j < payloadBuckets.position; j++) {
                    BasePayloadInfo payload = payloads[j];
                    if (payload != null && payload.getCount() > 0) {
                        // A zero type and full=false accept any payload type and create a plain
                        // PayloadEntry.
                        aggregate(0, payload, false, false);
                    }
                }
                for (int j = payloadBuckets.position; j < payloads.length; j++) {
                    BasePayloadInfo payload = payloads[j];
                    if (payload != null && payload.getCount() > 0) {
                        aggregate(0, payload, false, false);
                    }
                }
            }
        }
        return aggregates.keySet();
    }

    private void aggregate(int minPayloadType, BasePayloadInfo payload, boolean full,
            boolean merged) {
        // A zero minPayloadType accepts any type; otherwise the payload must have exactly that
        // type. Entries that compare equal under PayloadEntry's equals are merged into the first
        // one seen.
        if (minPayloadType == 0 || payload.getType() == minPayloadType) {
            PayloadEntry payloadEntry = createPayload(payload, full, merged);
            PayloadEntry key = (PayloadEntry)aggregates.get(payloadEntry);
            if (key != null) {
                key.merge(payloadEntry);
            } else {
                aggregates.put(payloadEntry, payloadEntry);
            }
        }
    }

    private PayloadEntry createPayload(BasePayloadInfo payload, boolean full, boolean merged) {
        // full and merged together give a SummaryPayload, full alone gives a MergedPayload, and no
        // full gives a plain PayloadEntry; merged is ignored when full is false.
        if (full) {
            if (merged) {
                return new SummaryPayload(payload);
            }
            return new MergedPayload(payload);
        }
        return new PayloadEntry(payload);
    }

    public void reset() {
        aggregates.clear();
        filtered.clear();
    }

    public Collection filterByCallTree(Collection payloads, long[] keepIDs, boolean merged) {
        aggregates.clear();
        LongSet keepSet = new LongHashSet(keepIDs);
        for (Iterator pIt = payloads.iterator(); pIt.hasNext();) {
            BasePayloadInfo basePayloadInfo = (BasePayloadInfo)pIt.next();
            // The payload's own type is passed as the minimum type, so in aggregate the type is
            // compared with itself and only the call tree ID decides here.
            if (keepSet.contains(basePayloadInfo.getCallTreeId())) {
                aggregate(basePayloadInfo.getType(), basePayloadInfo, true, merged);
            }
        }
        return aggregates.keySet();
    }

    public Collection filterByThread(Collection payloads, long[] keepThreads, boolean merged) {
        aggregates.clear();
        LongSet keepSet = null;
        if (keepThreads != null) {
            keepSet = new LongHashSet(keepThreads);
        }
        for (Iterator pIt = payloads.iterator(); pIt.hasNext();) {
            BasePayloadInfo basePayloadInfo = (BasePayloadInfo)pIt.next();
            // Only payloads not tied to a call tree take part; a null keepThreads keeps all of
            // them, otherwise their thread manager ID must be listed.
            if (basePayloadInfo.getCallTreeId() == 0) {
                if (keepSet == null || keepSet.contains(basePayloadInfo.getThreadManagerId())) {
                    aggregate(basePayloadInfo.getType(), basePayloadInfo, true, merged);
                }
            }
        }
        return aggregates.keySet();
    }
}
