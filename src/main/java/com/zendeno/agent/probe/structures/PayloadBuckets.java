package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The payloads of one type: a ring of at most CAPACITY distinct payloads, where equal payloads
 * are merged into a copy of the first and a new one replaces the oldest once the ring is full.
 * position is the next slot.
 */
public class PayloadBuckets {
    public static final int CAPACITY = 1000;

    public BasePayloadInfo[] payloads = new BasePayloadInfo[CAPACITY];
    public int position;
    private final Map<BasePayloadInfo, BasePayloadInfo> index = new HashMap<>();

    public synchronized void add(BasePayloadInfo payload) {
        BasePayloadInfo kept = index.get(payload);
        if (kept != null) {
            kept.merge(payload);
            return;
        }
        if (payloads[position] != null) {
            index.remove(payloads[position]);
        }
        kept = (BasePayloadInfo)payload.clone();
        payloads[position] = kept;
        index.put(kept, kept);
        position = (position + 1) % payloads.length;
    }
}
