package com.zendeno.agent;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;

/**
 * Writes HPROF heap dumps through the JVM's diagnostic bean.
 */
public class HeapDumper {
    private static final HeapDumper instance = new HeapDumper();

    private HotSpotDiagnosticMXBean diagnosticBean;

    private HeapDumper() {
        // Callers choose the suffix of the dump file, e.g. ".dat" for a dump that is compressed
        // afterwards; the JDK accepts other suffixes than ".hprof" only with this property.
        System.setProperty("jdk.management.heapdump.allowAnyFileSuffix", "true");
        try {
            diagnosticBean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        } catch (Throwable t) {
            // not a HotSpot VM: heap dumps are not available
        }
    }

    public static HeapDumper getInstance() {
        return instance;
    }

    /**
     * Whether heap dumps are available.
     */
    public boolean isAvailable() {
        return diagnosticBean != null;
    }

    /**
     * Writes a heap dump to fileName. With fullGc, only live objects are dumped, which runs a full
     * GC first.
     */
    public void dumpHeap(String fileName, boolean fullGc) throws IOException {
        diagnosticBean.dumpHeap(fileName, fullGc);
    }
}
