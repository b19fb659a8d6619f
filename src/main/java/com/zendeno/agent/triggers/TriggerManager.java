/*
 * Builds the agent's runtime triggers from one session of an XML configuration and keeps the
 * compiled script classes that actions load by name. updateConfig first tears down earlier state.
 * readConfig then finds the session element, unpacks compiled scripts, appends event and custom
 * probe triggers to the shared triggers list, configures split and complexity methods, and tells
 * the interceptor that trigger creation is finished. The public synchronized methods guard the
 * static state, and group toggling and shutdown actions do nothing until the first updateConfig.
 * The script data helpers share one binary format: a count, then a name and size per class, then
 * the class bytes in that order.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.SplitMethods;
import com.zendeno.agent.b.ComplexityMethods;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.ScriptProbe;
import com.zendeno.agent.probe.definition.ProbeContext2;
import com.zendeno.agent.triggers.actions.ImmediateAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Base64Util;
import com.zendeno.agent.util.ClassLoadManager;
import com.zendeno.agent.util.IoUtil;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.XmlUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import nanoxml.XMLParseException;

/**
 * @exclude
 */
public class TriggerManager
{
    /**
     * Boolean.getBoolean is true only when the system property is set to "true", ignoring case. It
     * is read once at class load and only turns on diagnostic prints about compiled scripts.
     */
    public static final boolean DEBUG_COMPILED_CLASSES = Boolean.getBoolean("zendeno.debugCompiledClasses");

    /**
     * Stays false until the first updateConfig, so that call skips teardown and every later call
     * stops the old triggers first.
     */
    private static boolean     initialized = false;
    /**
     * Null before the first updateConfig. Each updateConfig replaces it with a new list that
     * readEvents and readCustomProbes append to.
     */
    private static List<RuntimeTrigger> triggers;

    public static boolean globalEnabled = true;

    /**
     * Becomes null when the session lookup fails, because readConfig then returns null.
     */
    private static XMLElement  sessionElement;

    private static ClassLoadManager classLoadManager = new ClassLoadManager();
    /**
     * Keys are full class names such as com.zendeno.agent.Foo, and values are class file bytes.
     * updateScripts merges into this map, while readCompiledClasses replaces it.
     */
    private static Map<String, byte[]> scriptBytes = new HashMap<String, byte[]>();

    /**
     * Rebuilds all triggers for the given session. On every call after the first, the previous
     * triggers are stopped and the interceptor and threshold state is reset first. If readConfig
     * throws, the previously stored session element is returned.
     */
    public synchronized static XMLElement updateConfig(int sessionID, byte[] data, String configXml,
                                                       int[] splitMethodIds, int[] complexMethodIds)
    {
        if (initialized)
        {
            // These resets run before any new trigger is built, so they cannot remove triggers of
            // the new configuration.
            ProbeRegistry.resetProbeIds();
            TriggerInterceptor.getInstance().reset();
            ThresholdManager.clearTriggers();
            // getAgentScript loads through this new instance from now on.
            classLoadManager = new ClassLoadManager();
            if (triggers != null)
                for (RuntimeTrigger trigger : triggers)
                    trigger.stop();
        }
        // Captured before initialized is set, so the first call passes false as reInit and each
        // later call passes true. JvmStartTrigger receives this flag.
        boolean wasInitialized = initialized;
        initialized = true;
        triggers = new ArrayList<>();

        try {
            // The data bytes are decoded as UTF-8 and used as a config file path. When data is
            // null, only configXml is parsed.
            sessionElement = readConfig(sessionID, data == null ? null : IoUtil.toUtf8String(data),
                    splitMethodIds, complexMethodIds, configXml, wasInitialized);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionElement;
    }

    /**
     * Executes the actions of all enabled JVM stop triggers.
     */
    public synchronized static void handleShutdownActions()
    {
        // forShutdown=true makes each ImmediateAction run executeImmediate instead of execute.
        if (initialized && triggers != null)
            for (RuntimeTrigger trigger : triggers)
                if (trigger instanceof JvmStopTrigger && trigger.isEnabled())
                    executeActions(trigger.getActions(), true);
    }

    /**
     * Set the script bytes.
     * @param scriptBytes class name -&gt; byte code
     */
    public synchronized static void updateScripts(Map<String, byte[]> scriptBytes)
    {
        // A null or empty map changes nothing and skips the reset. An entry whose class name
        // already exists overwrites the old bytes.
        if (scriptBytes != null && !scriptBytes.isEmpty())
        {
            TriggerManager.scriptBytes.putAll(scriptBytes);
            classLoadManager.reset();
        }
    }

    public synchronized static void setGroupEnabled(boolean enabled, String groupId)
    {
        if (!initialized || triggers == null)
            return;

        // Every trigger with a matching group ID is toggled, not just the first. If none matches,
        // IllegalArgumentException is thrown after the loop.
        boolean found = false;
        for (RuntimeTrigger trigger : triggers)
        {
            if (trigger.getGroupId().equals(groupId))
            {
                trigger.setEnabled(enabled);
                found = true;
            }
        }
        if (!found)
            throw new IllegalArgumentException("No trigger with group ID " + groupId + " was found.");
    }

    private static XMLElement readConfig(int sessionID, String filename, int[] splitMethodIds, int[] complexMethodIds,
                                         String configXml, boolean reInit) throws IOException
    {
        XMLElement sessionElement, triggersElement, customProbesElement, splitMethodsElement, complexMethodsElement;

        // Only this lookup block turns an IOException into a printed warning and a null result.
        // IOExceptions from the steps below propagate to updateConfig.
        try
        {
            sessionElement = getSessionElement(sessionID, filename, configXml);
            readCompiledClasses(sessionElement);
            triggersElement = XmlUtil.getChild(sessionElement, "triggers", true);
            customProbesElement = XmlUtil.getChild(sessionElement, "customProbes", false);
            splitMethodsElement = XmlUtil.getChild(sessionElement, "splitMethods", false);
            complexMethodsElement = XmlUtil.getChild(sessionElement, "complexityMethods", false);
        }
        catch(IOException e)
        {
            System.err.println("ZendeNo> Warning: " + e.getMessage());
            System.err.println("ZendeNo> Please open and save the config file with ZendeNo's UI");
            return null;
        }

        TriggerLog.init(triggersElement);
        // Event triggers are added before custom probe triggers. customProbes is skipped when
        // absent.
        readEvents(triggersElement.getChildren(), reInit);

        if (customProbesElement != null)
            readCustomProbes(customProbesElement.getChildren());

        // Both configure calls receive the child element even when it is null.
        SplitMethods.configure(splitMethodsElement, splitMethodIds);
        ComplexityMethods.configure(complexMethodsElement, complexMethodIds);

        // Runs only after every event and custom probe trigger has been created, and
        // interceptorMapComplete is set after it.
        TriggerInterceptor.getInstance().finishTriggerCreation();
        ProbeHandler.getJavaCollector().interceptorMapComplete = true;

        return sessionElement;
    }

    /**
     * Any failure while unpacking is printed and swallowed. Unlike updateScripts, this replaces
     * scriptBytes instead of merging, and only when the decompressed data is not empty.
     * classLoadManager.reset() runs in every case, including failure.
     */
    private static void readCompiledClasses(XMLElement sessionElement)
    {
        try
        {
            if (sessionElement != null)
            {
                XMLElement compiledClassesElement = XmlUtil.getChild(sessionElement, "compiledScripts", false);
                if (compiledClassesElement != null)
                {
                    String compiledClassData = compiledClassesElement.getContent();
                    if (compiledClassData != null && compiledClassData.length() > 0)
                    {
                        // The content is Base64 text of a gzip stream, and the decompressed bytes
                        // use the readScriptData format.
                        byte[] compressedClassData = Base64Util.decode(compiledClassData);
                        if (compressedClassData != null)
                        {
                            InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressedClassData));
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            // The whole stream is decompressed before readScriptData runs. A
                            // corrupt or truncated stream therefore throws here, and scriptBytes
                            // keeps its previous map.
                            IoUtil.copy(in, new DataOutputStream(out));
                            in.close();
                            out.close();
                            if (out.size() > 0)
                                scriptBytes = readScriptData(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
                            else if (DEBUG_COMPILED_CLASSES)
                                System.err.println("ZendeNo> decompressed compiledScripts element empty");
                        }
                        else if (DEBUG_COMPILED_CLASSES)
                            System.err.println("ZendeNo> compiledScripts element could not be decoded");
                    }
                    else if (DEBUG_COMPILED_CLASSES)
                        System.err.println("ZendeNo> compiledScripts element empty");
                }
                else if (DEBUG_COMPILED_CLASSES)
                    System.err.println("ZendeNo> No compiledScripts element");
            }
            else if (DEBUG_COMPILED_CLASSES)
                System.err.println("ZendeNo> session element not found");
        }
        catch(Throwable e)
        {
            System.err.println("ZendeNo> Cannot unpack compiled scripts.");
            e.printStackTrace();
        }

        classLoadManager.reset();
    }

    /**
     * An IOException for one probe is printed and the loop continues with the next. A probe for
     * which registerCustomProbe returns null gets no trigger.
     */
    private static void readCustomProbes(Vector probesElements) throws IOException
    {
        for (int i = 0; i < probesElements.size(); i++)
        {
            XMLElement probeElement = (XMLElement)probesElements.get(i);
            try {
                ScriptProbe probeDefinition = new ScriptProbe(probeElement);
                ProbeContext2 probeContext = ProbeRegistry.registerCustomProbe(probeDefinition);
                if (probeContext != null) {
                    // The trigger uses the probe's method identifiers and recursive-call flag and
                    // carries the registered context.
                    RuntimeTrigger trigger = TriggerInterceptor.getInstance().createTrigger(
                            probeDefinition.getMethodIdentifiers(), probeDefinition.isIgnoreRecursiveCalls(), probeContext);
                    triggers.add(trigger);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void readEvents(Vector eventElements, boolean reInit) throws IOException
    {
        for (int i = 0; i < eventElements.size(); i++)
        {
            XMLElement eventElement = (XMLElement)eventElements.get(i);
            String eventType = eventElement.getName();

            RuntimeTrigger trigger;
            // Names are matched exactly. Any name other than these five goes to ThresholdManager,
            // and a null result from it marks the event as unknown.
            if (eventType.equals("methodInvocation"))
                trigger = TriggerInterceptor.getInstance().createTrigger(eventElement);
            else if (eventType.equals("timer"))
                trigger = new TimerTrigger(eventElement);
            else if (eventType.equals("oom"))
                trigger = new OOMTrigger(eventElement);
            else if (eventType.equals("jvmStart"))
                trigger = new JvmStartTrigger(eventElement, reInit);
            else if (eventType.equals("jvmStop"))
                trigger = new JvmStopTrigger(eventElement);
            else
                trigger = ThresholdManager.createTrigger(eventElement);

            // An unknown event is logged and skipped, and the remaining events are still read.
            if (trigger == null)
                System.err.println("ZendeNo> unknown trigger event " + eventType);
            else
                triggers.add(trigger);
        }
    }

    private static XMLElement getSessionElement(int sessionID, String filename, String configXml) throws IOException
    {
        XMLElement config = new XMLElement();
        // A file that cannot be read or parsed is reported, and configXml is parsed in its place.
        if (filename != null)
        {
            try (Reader fileReader = new BufferedReader(new FileReader(filename)))
            {
                config.parseFromReader(fileReader);
            } catch (IOException | XMLParseException e) {
                e.printStackTrace();
                config.parseString(configXml); // fall back - load config from store
            }
        }
        else
            config.parseString(configXml);

        // Returns the first session whose id attribute equals the decimal form of sessionID. For
        // sessionID 7, id "7" matches but "07" does not.
        Vector childSessions = XmlUtil.getChild(config, "sessions", true).getChildren();
        for (int i = 0; i < childSessions.size(); i++)
        {
            XMLElement sessionElement = (XMLElement)childSessions.get(i);
            if (sessionElement.getAttribute("id").equals(String.valueOf(sessionID)))
                return sessionElement;
        }

        throw new IOException("Could not find session with id " + sessionID);
    }

    /**
     * Multiplying by a long literal first keeps the product out of int overflow. For example, 2
     * with "m" gives 2 * 60 * 1000 = 120000. Any unit other than "h" or "m" counts as seconds.
     */
    public static long getTimeMillis(int timeValue, String timeUnit)
    {
        if (timeUnit.equals("h"))
            return timeValue * 60L * 60 * 1000;
        if (timeUnit.equals("m"))
            return timeValue * 60L * 1000;
        return timeValue * 1000L;
    }

    /**
     * Actions run in list order. A Throwable of one action goes to the trigger log, and the
     * remaining actions still run.
     */
    private static void executeActions(List<TriggerAction> actions, boolean forShutdown)
    {
        for (int i = 0; i < actions.size(); i++)
        {
            TriggerAction action = actions.get(i);
            try
            {
                if (forShutdown && action instanceof ImmediateAction)
                    ((ImmediateAction) action).executeImmediate();
                else
                    action.execute();
            }
            catch(Throwable e)
            {
                e.printStackTrace(TriggerLog.out);
            }
        }
    }

    public static void executeActions(List<TriggerAction> actions)
    {
        executeActions(actions, false);
    }

    /**
     * Returns a Script instance.
     * @param className the name of the script, with package com.zendeno.agent
     * @param cl the classloader to use when loading.
     * @return a Script instance
     */
    public synchronized static Script getAgentScript(String className, ClassLoader cl)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        // Script names are relative to the agent package. For example, "Foo" becomes
        // "com.zendeno.agent.Foo", the same key form readScriptData stores. Each call returns a
        // new instance.
        className = "com.zendeno.agent." + className;
        // The synchronized lock keeps updateConfig and updateScripts from swapping the manager or
        // map during a load. newInstance needs an accessible no-argument constructor, and a class
        // that is not a Script fails the cast.
        return (Script)classLoadManager.loadClass(className, scriptBytes, cl).newInstance();
    }

    /**
     * All names and sizes are read before any class bytes. ".class" is stripped and the agent
     * package is prefixed, so an entry "Foo.class" with size 120 becomes com.zendeno.agent.Foo
     * with 120 bytes. A repeated name replaces the earlier entry.
     */
    private static Map<String, byte[]> readScriptData(DataInputStream is) throws IOException
    {
        Map<String, byte[]> classToData = new HashMap<String, byte[]>();

        int numClasses = is.readInt();
        if (DEBUG_COMPILED_CLASSES)
            System.err.println("ZendeNo> found " + numClasses + " compiled scripts");
        String[] fileNames = new String[numClasses];
        int[] sizes = new int[numClasses];

        for (int i = 0; i < numClasses; i++)
        {
            fileNames[i] = removeClassSuffix(is.readUTF());
            sizes[i] = is.readInt();
        }

        for (int i = 0; i < numClasses; i++)
        {
            if (DEBUG_COMPILED_CLASSES)
                System.err.println("ZendeNo> reading script " + fileNames[i] + " with length " + sizes[i]);
            byte[] classData = new byte[sizes[i]];
            // readFully fills the whole array or throws EOFException, so a short stream never
            // stores partial class bytes.
            is.readFully(classData);
            classToData.put("com.zendeno.agent." + fileNames[i], classData);
        }

        return classToData;
    }

    /**
     * Only a trailing ".class" is removed, which is the 6 characters subtracted. "Foo.class"
     * becomes "Foo", while "Foo.java" is returned unchanged.
     */
    public static String removeClassSuffix(String fileName)
    {
        if (fileName.endsWith(".class"))
            fileName = fileName.substring(0, fileName.length() - 6);
        return fileName;
    }

    /**
     * numFiles must equal the count of regular files, because both loops skip the same non-file
     * entries and the header count must match the entries written. Names keep their ".class"
     * suffix.
     */
    private static void writeScriptDataInt(
            DataOutput dataOutput, int numFiles, File[] classFiles) throws IOException
    {
        dataOutput.writeInt(numFiles);
        for (File classFile : classFiles)
            if (classFile.isFile())
            {
                dataOutput.writeUTF(classFile.getName());
                dataOutput.writeInt((int)classFile.length());
            }

        for (File classFile : classFiles)
            if (classFile.isFile())
            {
                FileInputStream fis = new FileInputStream(classFile);
                IoUtil.copy(fis, dataOutput);
                fis.close();
            }
    }

    /**
     * Returns false and writes nothing when classFiles is null or holds no regular file.
     */
    public static boolean writeScriptData(DataOutput dataOutput, File[] classFiles) throws IOException
    {
        int numFiles = 0;
        if (classFiles != null)
        {
            for (File classFile : classFiles)
                if (classFile.isFile()) numFiles++;

            if (numFiles > 0)
                writeScriptDataInt(dataOutput, numFiles, classFiles);
        }
        return numFiles > 0;
    }

    /**
     * Each entry is written under outPutDir with its stored name. The directory is created only
     * for a count above zero.
     */
    public static void unpackScriptData(DataInput dataInput, File outPutDir) throws IOException
    {
        int numFiles = dataInput.readInt();
        String[] classNames = new String[numFiles];
        int[] sizes = new int[numFiles];

        for (int i = 0; i < numFiles; i++)
        {
            classNames[i] = dataInput.readUTF();
            sizes[i] = dataInput.readInt();
        }

        if (numFiles > 0)
            outPutDir.mkdirs();
        for (int i = 0; i < numFiles; i++)
        {
            byte[] data = new byte[sizes[i]];
            dataInput.readFully(data);
            // A name that resolves outside outPutDir throws IOException, and the files already
            // written stay.
            FileOutputStream fos = new FileOutputStream(resolveInDir(outPutDir, classNames[i]));
            try {
                fos.write(data);
            } finally {
                try
                {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * A trailing separator is added to the base so that /tmp/out2 is not counted as inside
     * /tmp/out. Under /tmp/out, "../x" resolves to /tmp/x and is rejected.
     */
    private static File resolveInDir(File dir, String name) throws IOException
    {
        File file = new File(dir, name);
        String basePath = dir.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        if (!file.getCanonicalPath().startsWith(basePath))
            throw new IOException("Invalid file name " + name);
        return file;
    }
}
