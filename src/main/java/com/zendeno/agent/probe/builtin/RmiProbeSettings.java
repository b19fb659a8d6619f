/*
 * Holds the RMI probe options (split level, and whether client and server calls are recorded) and
 * moves them to and from XML attributes and a key/value store under the keys split, recordClient
 * and recordServer. RmiCallProbe copies these values in setConfiguration. Equality and hashing use
 * only these three fields.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class RmiProbeSettings extends ProbeSettings {

    private static final String SPLIT_KEY = "split";
    private static final String RECORD_CLIENT_KEY = "recordClient";
    private static final String RECORD_SERVER_KEY = "recordServer";

    /**
     * The constructor default of 1 equals SPLIT_PER_CALL. Neither the setter nor the readers check
     * that a value is one of these constants.
     */
    public static final int SPLIT_NONE = 0;
    public static final int SPLIT_PER_CALL = 1;
    public static final int SPLIT_PER_SESSION = 2;

    private int splitLevel;
    private boolean recordClient;
    private boolean recordServer;

    public RmiProbeSettings() {
        splitLevel = 1;
        recordClient = true;
        recordServer = true;
    }

    public int getSplitLevel() {
        return splitLevel;
    }

    public void setSplitLevel(int splitLevel) {
        this.splitLevel = splitLevel;
    }

    public boolean isRecordClient() {
        return recordClient;
    }

    public void setRecordClient(boolean flag) {
        recordClient = flag;
    }

    public boolean isRecordServer() {
        return recordServer;
    }

    public void setRecordServer(boolean flag) {
        recordServer = flag;
    }

    @Override
    public void readXml(XMLElement xmlelement) throws IOException {
        super.readXml(xmlelement);
        // A missing attribute keeps the current value, so reading into a fresh instance keeps
        // split at 1 and both flags true.
        splitLevel = xmlelement.getIntAttribute("split", splitLevel);
        recordClient = xmlelement.getBooleanAttribute("recordClient", recordClient);
        recordServer = xmlelement.getBooleanAttribute("recordServer", recordServer);
    }

    @Override
    public void loadFrom(Object obj) {
        // Integer.parseInt throws NumberFormatException for a stored value that is not a number.
        // Boolean.valueOf turns any string other than "true", ignoring case, into false.
        splitLevel = Integer.parseInt(readValue(obj, "split", String.valueOf(splitLevel)));
        recordClient = Boolean.valueOf(readValue(obj, "recordClient", String.valueOf(recordClient)));
        recordServer = Boolean.valueOf(readValue(obj, "recordServer", String.valueOf(recordServer)));
    }

    @Override
    public void saveTo(Object obj) {
        writeValue(obj, "split", String.valueOf(splitLevel));
        writeValue(obj, "recordClient", String.valueOf(recordClient));
        writeValue(obj, "recordServer",String.valueOf(recordServer));
    }

    /**
     * Compares only the three fields declared here and does not call super.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof RmiProbeSettings))
            return false;
        RmiProbeSettings rmiProbeSettings = (RmiProbeSettings) obj;
        if (recordClient != rmiProbeSettings.recordClient)
            return false;
        if (recordServer != rmiProbeSettings.recordServer)
            return false;
        if (splitLevel != rmiProbeSettings.splitLevel)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // With split 1 and both flags true, this gives 31*1+1 = 32, then 31*32+1 = 993.
        int i = 31 * splitLevel + (recordClient ? 1 : 0);
        i = 31 * i + (recordServer ? 1 : 0);
        return i;
    }

}
