/*
 * Holds the settings a probe declares, through the chained builder methods and the plain setters,
 * together with the telemetry lines it adds. Each telemetry line takes the group set by the latest
 * startTelemetryGroup call, so a group has to be started before the lines that belong to it are
 * added. getOperationName turns a payload type index into a label taken from the custom type
 * names. Equality compares every setting except the current telemetry group, and it compares the
 * telemetry lines in the order they were added.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The meta data of a probe. Two meta data objects with the same settings are equal, so a probe
 * registered again with equal meta data is recognized.
 */
public class MetaDataImpl extends ProbeMetaData {
    /**
     * One telemetry line. Count and average duration telemetries are computed from the payloads
     * of the given types; custom telemetries are filled by the probe.
     */
    public static class Telemetry {
        /**
         * Count and average duration lines carry payload types, while custom lines are created
         * with null types.
         */
        public static final int COUNT = 0;
        public static final int AVERAGE_DURATION = 1;
        public static final int CUSTOM = 2;

        public final String group;
        public final String name;
        public final int kind;
        public final int[] types;
        public final Unit unit;
        public final String id;

        Telemetry(String group, String name, int kind, int[] types, Unit unit, String id) {
            this.group = group;
            this.name = name;
            this.kind = kind;
            this.types = types;
            this.unit = unit;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Telemetry)) {
                return false;
            }
            Telemetry that = (Telemetry)o;
            // The types arrays are compared by content, and two null arrays (custom lines) count
            // as equal; hashCode uses Arrays.hashCode so that it stays consistent with this.
            return kind == that.kind && Objects.equals(group, that.group) && Objects.equals(name, that.name)
                    && Arrays.equals(types, that.types) && unit == that.unit && Objects.equals(id, that.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(group, name, kind, Arrays.hashCode(types), unit, id);
        }
    }

    private final String name;
    private String description;
    private boolean payload;
    private boolean events;
    private boolean telemetry;
    /**
     * Defaults to true, so meta data that never sets it equals meta data that sets it to true.
     */
    private boolean controlObjectView = true;
    private boolean deferredOperations;
    private boolean secondaryPayloads;
    private boolean formatPayloadOperation;
    private String[] customTypeNames;
    /**
     * Null until startTelemetryGroup is called. Each add method copies the current value into its
     * new line, so starting another group later leaves the lines already added where they were.
     */
    private String telemetryGroup;
    private final List<Telemetry> telemetries = new ArrayList<>();

    public MetaDataImpl(String name) {
        this.name = name;
    }

    @Override
    public ProbeMetaData description(String description) {
        this.description = description;
        return this;
    }

    @Override
    public ProbeMetaData payload(boolean payload) {
        this.payload = payload;
        return this;
    }

    @Override
    public ProbeMetaData events(boolean events) {
        this.events = events;
        return this;
    }

    @Override
    public ProbeMetaData telemetry(boolean telemetry) {
        this.telemetry = telemetry;
        return this;
    }

    @Override
    public ProbeMetaData controlObjectView(boolean controlObjectView) {
        this.controlObjectView = controlObjectView;
        return this;
    }

    /**
     * Unlike the overridden builder methods above, these setters return nothing and cannot be
     * chained.
     */
    public void deferredOperations(boolean deferredOperations) {
        this.deferredOperations = deferredOperations;
    }

    public void secondaryPayloads(boolean secondaryPayloads) {
        this.secondaryPayloads = secondaryPayloads;
    }

    public void formatPayloadOperation(boolean formatPayloadOperation) {
        this.formatPayloadOperation = formatPayloadOperation;
    }

    public void customTypeNames(String[] customTypeNames) {
        this.customTypeNames = customTypeNames;
    }

    public void startTelemetryGroup(String group) {
        telemetryGroup = group;
    }

    public void startTelemetryGroup(String group, boolean stacked, String id, boolean visible) {
        telemetryGroup = group;
    }

    public void addCountTelemetry(String name, int[] types, String id, boolean visible) {
        // Lines are kept in the order they are added, and equals compares that order, so the same
        // lines added in another order give unequal meta data.
        telemetries.add(new Telemetry(telemetryGroup, name, Telemetry.COUNT, types, Unit.PLAIN, id));
    }

    public void addAverageDurationTelemetry(String name, int[] types, String id, boolean visible) {
        telemetries.add(new Telemetry(telemetryGroup, name, Telemetry.AVERAGE_DURATION, types, Unit.MICROSECONDS, id));
    }

    public void addCustomTelemetry(String name, Unit unit, int factor, String id, boolean visible) {
        telemetries.add(new Telemetry(telemetryGroup, name, Telemetry.CUSTOM, null, unit, id));
    }

    /**
     * The name of a payload type, followed by ": " when payload operations are formatted. An
     * unnamed type gives an empty prefix.
     */
    public String getOperationName(int type) {
        // With customTypeNames {"read", "write"} and formatted operations, type 1 gives "write: ",
        // while type 2 (past the end) and type -1 give "".
        if (customTypeNames == null || type < 0 || type >= customTypeNames.length) {
            return "";
        }
        return formatPayloadOperation ? customTypeNames[type] + ": " : customTypeNames[type];
    }

    public String getName() {
        return name;
    }

    public boolean isPayload() {
        return payload;
    }

    public boolean isEvents() {
        return events;
    }

    /**
     * Returns the live list, so anything a caller adds to it also changes what equals and hashCode
     * see.
     */
    public List<Telemetry> getTelemetries() {
        return telemetries;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MetaDataImpl)) {
            return false;
        }
        MetaDataImpl that = (MetaDataImpl)o;
        // telemetryGroup is not compared because it only steers which group later add calls use.
        return Objects.equals(name, that.name) && Objects.equals(description, that.description) && payload == that.payload
                && events == that.events && telemetry == that.telemetry && controlObjectView == that.controlObjectView
                && deferredOperations == that.deferredOperations && secondaryPayloads == that.secondaryPayloads
                && formatPayloadOperation == that.formatPayloadOperation && Arrays.equals(customTypeNames, that.customTypeNames)
                && telemetries.equals(that.telemetries);
    }

    @Override
    public int hashCode() {
        // Hashes only some of the fields that equals compares, which still gives equal objects
        // equal hashes. A field added here must also be compared in equals.
        return Objects.hash(name, description, payload, events, telemetry, telemetries);
    }
}
