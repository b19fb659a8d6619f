package com.zendeno.api.agent.probe;

import com.zendeno.agent.probe.structures.MetaDataImpl;

/**
 * Describes what a probe records. The setters return the meta data, so they can be chained.
 */
public abstract class ProbeMetaData {
    public static ProbeMetaData create(String name) {
        return new MetaDataImpl(name);
    }

    public abstract ProbeMetaData description(String description);

    public abstract ProbeMetaData payload(boolean payload);

    public abstract ProbeMetaData events(boolean events);

    public abstract ProbeMetaData telemetry(boolean telemetry);

    public abstract ProbeMetaData controlObjectView(boolean controlObjectView);
}
