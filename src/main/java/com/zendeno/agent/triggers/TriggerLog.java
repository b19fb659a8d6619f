package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Where triggers, actions and scripts report. It is standard error until the triggers element
 * names a file in its logFile attribute. What is written there is kept in memory as well.
 */
public class TriggerLog {
    private static final ByteArrayOutputStream written = new ByteArrayOutputStream();
    public static PrintStream out = tee(System.err);

    public static void init(XMLElement triggersElement) throws IOException {
        String logFile = triggersElement.getStringAttribute("logFile", null);
        out = tee(logFile == null ? System.err : new FileOutputStream(logFile, true));
    }

    /**
     * All that was written to out.
     */
    public static String getText() {
        return written.toString();
    }

    private static PrintStream tee(OutputStream stream) {
        return new PrintStream(new FilterOutputStream(stream) {
            public void write(int b) throws IOException {
                out.write(b);
                written.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                written.write(b, off, len);
            }
        }, true);
    }
}
