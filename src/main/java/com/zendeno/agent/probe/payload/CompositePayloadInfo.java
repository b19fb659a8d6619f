package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.events.EventPayloadInfo;
import com.zendeno.agent.probe.structures.Origin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregates secondary payloads, merging equal ones, and keeps a list of entries. Both collections
 * are created lazily and are null until first used.
 */
public class CompositePayloadInfo
extends BasePayloadInfo {
    /**
     * Key and value are the same object, so get(ppi) returns the stored instance that equal
     * payloads get merged into.
     */
    private Map<BasePayloadInfo, BasePayloadInfo> secondaryPayloads;
    private List<EventPayloadInfo> entries;

    public CompositePayloadInfo(com.zendeno.agent.probe.context.ProbeContext2 ctx, String descr) {
        super(ctx, descr);
    }

    /**
     * With no id given, ProbeHandler.fillTimingAndId fills timing and ids; otherwise only the two
     * ids are copied from id.
     */
    public CompositePayloadInfo(com.zendeno.agent.probe.context.ProbeContext2 ctx, String descr, Origin id) {
        this(ctx, descr);
        if (id == null) {
            ProbeHandler.fillTimingAndId(ctx, this);
        } else {
            this.setCallTreeId(id.getCallTreeId());
            this.setThreadManagerId(id.getThreadManagerId());
        }
    }

    @Override
    public Collection<BasePayloadInfo> getSecondaryPayloads() {
        return this.secondaryPayloads == null ? null : this.secondaryPayloads.keySet();
    }

    public List<EventPayloadInfo> getEntries() {
        return this.entries;
    }

    public void clearEntries() {
        this.entries = null;
    }

    /**
     * Invalid payloads are dropped. The first payload for a key is stored as is, not copied, so
     * later merges change the caller's object. This method does not lock; addSecondaries does.
     */
    public void addSecondary(BasePayloadInfo ppi) {
        if (ppi.isInvalid()) {
            return;
        }
        if (this.secondaryPayloads == null) {
            this.secondaryPayloads = new HashMap<BasePayloadInfo, BasePayloadInfo>(5);
        }
        BasePayloadInfo target = this.secondaryPayloads.get(ppi);
        if (target == null) {
            this.secondaryPayloads.put(ppi, ppi);
        } else {
            target.merge(ppi);
        }
    }

    /**
     * Invalid entries are dropped.
     */
    public void addEntry(EventPayloadInfo entry) {
        if (entry.isInvalid()) {
            return;
        }
        if (this.entries == null) {
            this.entries = new ArrayList<EventPayloadInfo>(5);
        }
        this.entries.add(entry);
    }

    /**
     * Unlike addEntry, this does no filtering of invalid entries.
     */
    public void addEntries(Collection<EventPayloadInfo> entries) {
        if (entries == null) {
            return;
        }
        if (this.entries == null) {
            this.entries = new ArrayList<EventPayloadInfo>(entries);
        } else {
            this.entries.addAll(entries);
        }
    }

    public void addSecondaries(Collection<? extends BasePayloadInfo> secondaries) {
        if (secondaries == null) {
            return;
        }
        synchronized (this) {
            for (BasePayloadInfo ppi : secondaries) {
                this.addSecondary(ppi);
            }
        }
    }

    @Override
    public void addAllDescriptors(Map<String, com.zendeno.agent.probe.PayloadDescriptor> result) {
        super.addAllDescriptors(result);
        if (this.secondaryPayloads != null) {
            synchronized (this) {
                for (BasePayloadInfo ppi : this.secondaryPayloads.keySet()) {
                    ppi.addAllDescriptors(result);
                }
            }
        }
    }

    /**
     * Secondaries are cloned one by one, so merging into the clone leaves the original unchanged.
     * The entries list is still shared with the original.
     */
    @Override
    public Object clone() {
        CompositePayloadInfo result = (CompositePayloadInfo)super.clone();
        if (this.secondaryPayloads != null) {
            result.secondaryPayloads = new HashMap<BasePayloadInfo, BasePayloadInfo>(this.secondaryPayloads.size());
            for (BasePayloadInfo ppi : this.secondaryPayloads.keySet()) {
                BasePayloadInfo cloneSecondary = (BasePayloadInfo)ppi.clone();
                result.secondaryPayloads.put(cloneSecondary, cloneSecondary);
            }
        }
        return result;
    }
}
