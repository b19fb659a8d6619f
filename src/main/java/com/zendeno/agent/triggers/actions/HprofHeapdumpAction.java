package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.HeapDumper;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.logging.Logger;
import com.zendeno.agent.util.logging.Loggers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Trigger action that saves an HPROF heap dump. The file, fullGc and number settings come from the
 * action's XML attributes.
 */
public class HprofHeapdumpAction extends TriggerAction
{
    private String fileName;
    private boolean fullGc;
    private boolean number;

    public HprofHeapdumpAction(XMLElement eventElement)
    {
        fileName = eventElement.getStringAttribute("file");
        fullGc   = eventElement.getBooleanAttribute("fullGc", false);
        number   = eventElement.getBooleanAttribute("number", false);
    }

    @Override
    public void execute()
    {
        // Dumps started by a trigger are never compressed.
        triggerHprofDump(Loggers.defaultLogger, fileName, fullGc, number, false);
    }

    /**
     * Returns the path of the result, or null on an unsupported VM or on any failure, which is
     * printed. With compress, the dump is first written to fileName and then gzipped into an
     * ".hpz" temp file in the agent temp dir. The uncompressed file is deleted and the temp path
     * is returned.
     */
    public static String triggerHprofDump(Logger logger, String fileName, boolean fullGc, boolean number,
                                          boolean compress)
    {
        if (!HeapDumper.getInstance().isAvailable())
        {
            printVmTypeWarning();
            return null;
        }

        try
        {
            // The uncompressed file gets ".dat" when it will be compressed, and ".hprof"
            // otherwise.
            fileName = Util.getSnapshotFilename(fileName, getTempSuffix(compress), number);
            String returnFileName;
            File tmpHprofFile = null;
            if (compress)
            {
                tmpHprofFile = File.createTempFile("jhd", ".hpz", AgentEnvironment.getTempDir());
                returnFileName = tmpHprofFile.getAbsolutePath();
            }
            else
                returnFileName = fileName;

            dump(logger, fileName, fullGc);

            if (compress)
            {
                try (OutputStream out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(returnFileName)));
                     InputStream in = new BufferedInputStream(new FileInputStream(fileName)))
                {
                    Util.pumpStream(in, out);
                }
                // Runs only after both streams are closed, so the copy is complete before its
                // source is removed.
                new File(fileName).delete();
            }

            return returnFileName;
        }
        catch(Throwable e)
        {
            System.err.println("ZendeNo> Error saving heap snapshot:");
            e.printStackTrace();
        }
        return null;
    }

    private static void printVmTypeWarning()
    {
        System.err.println("ZendeNo> ************************************************");
        System.err.println("ZendeNo> WARNING: Could not save HPROF snapshot. ");
        System.err.println("ZendeNo> Only available on Java 6+ Hotspot VMs.");
        System.err.println("ZendeNo> ************************************************");
    }

    /**
     * Dump a heap snapshot to disk in HPROF binary format.
     * @param fileName the name of the HPROF file.
     * @param fullGc whether a full GC is requested before saving
     * @throws Exception if an error occurs
     */
    public static void dump(String fileName, boolean fullGc) throws Exception
    {
        dump(Loggers.defaultLogger, fileName, fullGc);
    }

    /**
     * Dump a heap snapshot to disk in HPROF binary format.
     * @param fileName the name of the HPROF file.
     * @param fullGc whether a full GC is requested before saving
     * @param logger the logger
     * @throws Exception if an error occurs
     */
    public static void dump(Logger logger, String fileName, boolean fullGc) throws Exception
    {
        // Any existing file at this path is removed before dumping.
        new File(fileName).delete();
        logger.log("Saving heap snapshot '" + fileName + "' ... ");
        HeapDumper.getInstance().dumpHeap(fileName, fullGc);
        logger.log("Done.");
    }

    public static String getTempSuffix(boolean compressed)
    {
        return compressed ? ".dat" : ".hprof";
    }
}
