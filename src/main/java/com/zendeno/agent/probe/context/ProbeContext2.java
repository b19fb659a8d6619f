package com.zendeno.agent.probe.context;

import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.TelemetryProbe;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime context of a registered probe: it takes the probe's payloads and events and
 * samples its telemetries.
 */
public class ProbeContext2 implements InterceptorContext {
    /**
     * The events kept for each probe; later ones are dropped.
     */
    public static final int MAX_EVENTS = 10000;

    private final com.zendeno.agent.probe.definition.ProbeContext2 definition;
    private volatile boolean enabled = true;
    private boolean custom;
    private MetaDataImpl metaData;
    private final List<ProbeEvent> events = new ArrayList<>();
    private final List<long[]> telemetryRows = new ArrayList<>();
    private final long[] eventCounts = new long[64];
    private final long[] eventTimes = new long[64];

    public ProbeContext2(com.zendeno.agent.probe.definition.ProbeContext2 definition) {
        this.definition = definition;
    }

    public com.zendeno.agent.probe.definition.ProbeContext2 getDefinition() {
        return definition;
    }

    /**
     * A probe records while it is enabled and the recording has started.
     */
    public boolean isRecording() {
        return enabled && ProbeHandler.startTime != -1;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Payloads are attached to the events of a probe that records events.
     */
    public boolean isEventPayloadsEnabled() {
        return getMetaData() != null && getMetaData().isEvents();
    }

    public void setEnabledByDefault(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    /**
     * Reads the probe's meta data, which gives its telemetries.
     */
    public void initialize() {
        Probe probe = definition.getProbe();
        metaData = (MetaDataImpl)probe.getMetaData();
    }

    public MetaDataImpl getMetaData() {
        if (metaData == null) {
            initialize();
        }
        return metaData;
    }

    public JavaCollector getJavaCollector() {
        return ProbeHandler.getJavaCollector();
    }

    private static final ProbeAgentAccess agentAccess = new ProbeAgentAccess();

    public ProbeAgentAccess getAgentAccess() {
        return agentAccess;
    }

    public com.zendeno.agent.probe.ClassTypeRegistry getClassRegistry() {
        return com.zendeno.agent.probe.ClassTypeRegistry.getInstance();
    }

    public void addPayloadInfo(BasePayloadInfo payload) {
        getJavaCollector().addPayload(payload);
    }

    public Object createCustomEvent(BasePayloadInfo payload, int type, Object data) {
        return new ProbeEvent(payload, type);
    }

    /**
     * Keeps the event and counts it, with its payload's time, for the telemetries of its type.
     */
    public synchronized void addEvent(ProbeEvent event) {
        if (events.size() < MAX_EVENTS) {
            events.add(event);
        }
        count(event.getType(), event.getPayload());
    }

    /**
     * Counts a call of the type, with its payload's time, for the telemetries of the type.
     */
    public synchronized void count(int type, BasePayloadInfo payload) {
        if (type >= 0 && type < eventCounts.length) {
            eventCounts[type]++;
            eventTimes[type] += payload == null ? 0 : payload.getTime(4);
        }
    }

    public synchronized List<ProbeEvent> getEvents() {
        return new ArrayList<>(events);
    }

    /**
     * Adds a row of telemetry values for the time since the start of recording: counts and
     * average durations of the events since the last sample, and what a telemetry probe fills.
     */
    public synchronized void sample(long time) {
        MetaDataImpl metaData = getMetaData();
        if (metaData == null || metaData.getTelemetries().isEmpty()) {
            clear();
            return;
        }
        List<MetaDataImpl.Telemetry> telemetries = metaData.getTelemetries();
        int customCount = 0;
        for (MetaDataImpl.Telemetry telemetry : telemetries) {
            if (telemetry.kind == MetaDataImpl.Telemetry.CUSTOM) {
                customCount++;
            }
        }
        int[] custom = new int[customCount];
        if (customCount > 0 && definition.getProbe() instanceof TelemetryProbe) {
            ((TelemetryProbe)definition.getProbe()).fillTelemetryData(this, custom);
        }
        long[] row = new long[telemetries.size() + 1];
        row[0] = time;
        int customIndex = 0;
        for (int i = 0; i < telemetries.size(); i++) {
            MetaDataImpl.Telemetry telemetry = telemetries.get(i);
            if (telemetry.kind == MetaDataImpl.Telemetry.CUSTOM) {
                row[i + 1] = custom[customIndex++];
                continue;
            }
            long count = 0;
            long total = 0;
            for (int type : telemetry.types) {
                count += eventCounts[type];
                total += eventTimes[type];
            }
            row[i + 1] = telemetry.kind == MetaDataImpl.Telemetry.COUNT ? count : count == 0 ? 0 : total / count;
        }
        telemetryRows.add(row);
        clear();
    }

    /**
     * Rows of telemetry values, each starting with its time in ms.
     */
    public synchronized List<long[]> getTelemetryRows() {
        return new ArrayList<>(telemetryRows);
    }

    /**
     * Forgets the events counted since the last sample.
     */
    public synchronized void clear() {
        java.util.Arrays.fill(eventCounts, 0);
        java.util.Arrays.fill(eventTimes, 0);
    }
}
