/*
 * Exercises how probe payloads are merged, collected, filtered, saved, read back and grouped, and
 * how telemetries are sampled. Each test uses a probe type id of its own (501 to 505). Payloads
 * from different tests therefore stay apart in the shared Java collector. A definition-package
 * ProbeContext2 is built around a CountingProbe, and its dispatcher, the context-package
 * ProbeContext2, receives payloads and events.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.e.SnapshotInputStream;
import com.zendeno.agent.probe.definition.ProbeContext2;
import com.zendeno.agent.probe.definition.ProbeContextImpl;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MergedPayload;
import com.zendeno.agent.probe.payload.StoredPayloadInfo;
import com.zendeno.agent.probe.payload.TypedPayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.a.b.ThreadIdDecoder;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;
import com.zendeno.api.agent.probe.Unit;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PayloadModelTest {
    /**
     * Declares count, average-duration and custom telemetries. fillTelemetryData puts an
     * increasing number into the custom value, so the first sample shows 1.
     */
    static class CountingProbe extends AbstractCallProbe implements TelemetryProbe {
        int filled;

        @Override
        public ProbeMetaData getMetaData() {
            MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("Counting").payload(true).events(true).telemetry(true);
            metaData.addCountTelemetry("Calls", new int[] {0}, "c", true);
            metaData.addAverageDurationTelemetry("Average", new int[] {0}, "a", true);
            metaData.addCustomTelemetry("Filled", Unit.PLAIN, 1, "f", true);
            return metaData;
        }

        public void fillTelemetryData(ProbeContext probeContext, int[] telemetryValues) {
            telemetryValues[0] = ++filled;
        }
    }

    /**
     * Payloads created here carry the given thread id and duration in microseconds.
     */
    private static BasePayloadInfo payload(com.zendeno.agent.probe.context.ProbeContext2 context, String text, int type, long thread, long micros) {
        BasePayloadInfo payload = new TypedPayloadInfo(context, text, null, type);
        payload.setThreadManagerId(thread);
        payload.setRunnableMicro(micros);
        return payload;
    }

    @Test
    void recordedPayloadsAreMergedAndAggregatedAcrossTypes() {
        com.zendeno.agent.probe.context.ProbeContext2 context = new ProbeContext2("t", ProbeContextImpl.class, new CountingProbe(), 501).getDispatcher();
        context.addPayloadInfo(payload(context, "select a", 501, 1, 10));
        context.addPayloadInfo(payload(context, "select a", 501, 1, 5));
        // Same text as the two above but type 502, so it is kept apart from the 501 merge.
        context.addPayloadInfo(payload(context, "select a", 502, 1, 7));
        context.addPayloadInfo(payload(context, "select b", 502, 2, 1));

        Collection<BasePayloadInfo> single = ProbeHandler.getJavaCollector().collectPayloads(501);
        assertEquals(1, single.size());
        BasePayloadInfo merged = single.iterator().next();
        assertEquals(2, merged.getCount());
        // The two type-501 "select a" payloads merge into one: count 2, time 10 + 5 = 15.
        assertEquals(15, merged.getTime(1));

        Collection<BasePayloadInfo> both = ProbeHandler.getJavaCollector().collectPayloads(501, 502);
        // "select a" of 501, "select a" of 502 and "select b" of 502 stay three separate entries.
        assertEquals(3, both.size());

        PayloadAggregator aggregator = new PayloadAggregator();
        // Only "select b" ran on thread 2.
        Collection<BasePayloadInfo> byThread = aggregator.filterByThread(new ArrayList<>(both), new long[] {2}, false);
        assertEquals(1, byThread.size());
        assertEquals("select b", byThread.iterator().next().getDescription());
        // No payload belongs to call tree 7.
        assertTrue(aggregator.filterByCallTree(new ArrayList<>(both), new long[] {7}, true).isEmpty());
    }

    @Test
    void savedPayloadsReadBackWithDescriptorsAndThreads() throws Exception {
        com.zendeno.agent.probe.context.ProbeContext2 context = new ProbeContext2("t", ProbeContextImpl.class, new CountingProbe(), 503).getDispatcher();
        BasePayloadInfo payload = payload(context, "insert x", -5, 42, 12);
        payload.setCallTreeId(3);
        payload.setDeferred();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        payload.save(new DataOutputStream(bytes), false);

        List<PayloadDescriptor> descriptors = new ArrayList<>();
        ProbeHandler.getJavaCollector().collectPayloads(503);
        descriptors.add(payload.getZendeNoDescriptor());
        StoredPayloadInfo stored = new StoredPayloadInfo();
        stored.readWithIds(new SnapshotInputStream(new ByteArrayInputStream(bytes.toByteArray())), new ThreadIdDecoder(), new DescriptorStorage(descriptors), 30);
        assertEquals("insert x", stored.getDescription());
        // The call tree id 3 that was set before saving reads back as -3.
        assertEquals(-3, stored.getCallTreeId());
        assertEquals(42, stored.getThreadManagerId());
        assertEquals(12, stored.getTime(1));
        assertEquals(-5, stored.getType());
        stored.setDeferred();
        assertTrue(stored.isDeferred());
        // Setting deferred on the stored copy leaves its type at -5.
        assertEquals(-5, stored.getType());
        assertFalse(stored.equals(stored.copy()));
    }

    @Test
    void payloadGroupWritesItsAggregateAndGroupedPayloads() throws Exception {
        com.zendeno.agent.probe.context.ProbeContext2 context = new ProbeContext2("t", ProbeContextImpl.class, new CountingProbe(), 504).getDispatcher();
        PayloadGroup group = new PayloadGroup();
        group.addPayload(new MergedPayload(payload(context, "q", 504, 1, 4)), false);
        group.addPayload(new MergedPayload(payload(context, "q", 504, 2, 6)), false);
        PayloadGroup summary = new PayloadGroup();
        summary.addPayload(new MergedPayload(payload(context, "q", 504, 3, 1)), true);
        // A group built from two payloads equals a summary built from one, so equality does not
        // depend on counts.
        assertEquals(group, summary);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Set<Object> queries = new HashSet<>();
        group.write(new DataOutputStream(bytes), 1, queries);
        // Writing collects the payload descriptions, here only "q".
        assertEquals(Set.of("q"), queries);
        assertEquals(1 + 66 + 4 + 66, bytes.size());
        assertEquals(2, group.aggregate.getCount());
        // The aggregate holds both added payloads: count 2, time 4 + 6 = 10.
        assertEquals(10, group.aggregate.getTime(1));
    }

    @Test
    void telemetriesAreSampledFromEventsAndTheProbe() throws Exception {
        CountingProbe probe = new CountingProbe();
        ProbeContext2 definition = new ProbeContext2("t", ProbeContextImpl.class, probe, 505);
        com.zendeno.agent.probe.context.ProbeContext2 context = definition.getDispatcher();
        for (long micros : new long[] {10, 30}) {
            context.addEvent((ProbeEvent)context.createCustomEvent(payload(context, "e", 505, 1, micros), 0, null));
        }
        context.sample(100);
        // Sampling at 100 gives the time, 2 events, their average duration (10 + 30) / 2 = 20, and
        // the probe's first filled value, 1.
        assertEquals(List.of(100L, 2L, 20L, 1L), toList(context.getTelemetryRows().get(0)));

        long start = ProbeHandler.startTime;
        // The start time is set to now while the definition is registered, and the finally block
        // restores it, so later tests see the old value.
        ProbeHandler.startTime = System.currentTimeMillis();
        try {
            ProbeHandler.getJavaCollector().addProbeContext(definition);
            // Waits at most 50 × 20 ms, about one second, for the collector to add a second row.
            for (int i = 0; i < 50 && context.getTelemetryRows().size() < 2; i++) {
                Thread.sleep(20);
            }
        } finally {
            ProbeHandler.startTime = start;
        }
        // No events were added after the first sample, so the second row's count is 0.
        assertEquals(0L, context.getTelemetryRows().get(1)[1]);
        assertSame(definition, context.getDefinition());
    }

    private static List<Long> toList(long[] row) {
        List<Long> list = new ArrayList<>();
        for (long value : row) {
            list.add(value);
        }
        return list;
    }
}
