package com.zendeno.agent.probe;

import com.zendeno.agent.probe.definition.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.PayloadBuckets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what the probes record: their payloads by payload type, and the descriptions. It samples
 * the telemetries of the registered probes.
 */
public class JavaCollector {
    public boolean interceptorMapComplete;

    private final List<ProbeContext2> probeContexts = new ArrayList<>();
    private final Map<Integer, PayloadBuckets> payloads = new HashMap<>();
    private final Map<String, PayloadDescriptor> descriptors = new HashMap<>();
    private final PayloadAggregator aggregator = new PayloadAggregator();
    private SamplerThread samplerThread;

    public synchronized void initProbes(List probes) {
        for (Object probe : probes) {
            addProbeContext((ProbeContext2)probe);
        }
    }

    public synchronized void addProbeContext(ProbeContext2 probeContext) {
        probeContexts.add(probeContext);
        if (samplerThread == null) {
            samplerThread = new SamplerThread();
            samplerThread.setSamplers(getProbeContexts());
            samplerThread.start();
        } else {
            samplerThread.setSamplers(getProbeContexts());
        }
    }

    public synchronized ProbeContext2[] getProbeContexts() {
        return probeContexts.toArray(new ProbeContext2[0]);
    }

    /**
     * Equal payloads of one type are merged into the one already kept.
     */
    public void addPayload(BasePayloadInfo payload) {
        PayloadBuckets buckets;
        synchronized (payloads) {
            buckets = payloads.computeIfAbsent(payload.getType(), type -> new PayloadBuckets());
        }
        buckets.add(payload);
    }

    public Map<Integer, PayloadBuckets> getPayloads() {
        return payloads;
    }

    /**
     * The payloads of the given types, merged when there are several.
     */
    public synchronized Collection<BasePayloadInfo> collectPayloads(int... payloadIDs) {
        synchronized (payloads) {
            return new ArrayList<BasePayloadInfo>(aggregator.collectPayloads(payloads, payloadIDs));
        }
    }

    /**
     * The description with this text; equal texts share one description and its id.
     */
    public PayloadDescriptor getDescriptor(String text) {
        synchronized (descriptors) {
            return descriptors.computeIfAbsent(text, t -> new PayloadDescriptor(descriptors.size() + 1, t));
        }
    }

    /**
     * Sets the payload's time to what passed since its timing started, less the time added to it
     * meanwhile.
     */
    public void calculateTime(BasePayloadInfo payload) {
        payload.setRunnableMicro(ProbeHandler.currentTimeMicro() - payload.getTimeStampMicro() - payload.getRunnableMicro());
    }
}
