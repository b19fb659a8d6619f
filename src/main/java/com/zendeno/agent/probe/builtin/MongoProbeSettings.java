/*
 * Holds the single MongoDB probe option, keepPrimitiveData, which MongoDbProbe reads in
 * setConfiguration. The same key names both the XML attribute and the wrapper value, and equality
 * and hashing depend only on this flag.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class MongoProbeSettings extends ProbeSettings {

    private static final String KEEP_PRIMITIVE_DATA_ATTRIBUTE = "keepPrimitiveData";

    /**
     * Defaults to false, matching the fallbacks in readXml and loadFrom.
     */
    private boolean keepPrimitiveData = false;

    public boolean getKeepPrimitiveData() {
        return keepPrimitiveData;
    }

    public void setKeepPrimitiveData(boolean keepPrimitiveData) {
        this.keepPrimitiveData = keepPrimitiveData;
    }

    @Override
    public void readXml(XMLElement xmlElement) throws IOException {
        super.readXml(xmlElement);

        // A missing attribute yields false.
        keepPrimitiveData = xmlElement.getBooleanAttribute(KEEP_PRIMITIVE_DATA_ATTRIBUTE, false);
    }

    @Override
    public void loadFrom(Object wrapper) {
        // parseBoolean gives true only for "true" in any letter case, so "yes" or the "false"
        // fallback for a missing value gives false.
        keepPrimitiveData = Boolean.parseBoolean(readValue(wrapper, KEEP_PRIMITIVE_DATA_ATTRIBUTE, "false"));
    }

    @Override
    public void saveTo(Object wrapper) {
        writeValue(wrapper, KEEP_PRIMITIVE_DATA_ATTRIBUTE, Boolean.toString(keepPrimitiveData));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MongoProbeSettings that = (MongoProbeSettings) o;

        // Only the flag is compared, so two instances with the same flag are equal.
        if (keepPrimitiveData != that.keepPrimitiveData) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: 1 for true, 0 for false.
        return (keepPrimitiveData ? 1 : 0);
    }
}
