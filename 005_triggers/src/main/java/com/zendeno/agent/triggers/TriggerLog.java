package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Where triggers, actions and scripts report. It is standard error until the triggers element
 * names a file in its logFile attribute.
 */
public class TriggerLog {
    public static PrintStream out = System.err;

    public static void init(XMLElement triggersElement) throws IOException {
        String logFile = triggersElement.getStringAttribute("logFile", null);
        out = logFile == null ? System.err : new PrintStream(new FileOutputStream(logFile, true), true);
    }
}
