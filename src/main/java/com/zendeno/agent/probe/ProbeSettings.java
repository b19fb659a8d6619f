package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.Map;

/**
 * Settings of a probe, read from the session config.
 */
public abstract class ProbeSettings {
    /**
     * Whether a failing user script prints its stack trace (system property zendeno.debugUserScripts).
     */
    public static boolean isDebugUserScripts() {
        return Boolean.getBoolean("zendeno.debugUserScripts");
    }

    /**
     * Reads the settings from the probe's element of the session config.
     */
    public void readXml(XMLElement element) throws IOException {
    }

    /**
     * Reads the settings from a holder of string properties, which saveTo fills.
     */
    public void loadFrom(Object holder) {
    }

    public void saveTo(Object holder) {
    }

    /**
     * The holder is a map of string properties; a missing key gives the default value.
     */
    protected String readValue(Object holder, String key, String defaultValue) {
        Object value = ((Map)holder).get(key);
        return value == null ? defaultValue : value.toString();
    }

    protected void writeValue(Object holder, String key, String value) {
        ((Map)holder).put(key, value);
    }
}
