/*
 * Runs scripts named in an XML probe definition when intercepted methods enter, return or throw.
 * The constructor maps each method listed under a methodGroup element to that group's enter, exit
 * and exception script names. On each interception the method is identified with a per-thread
 * MethodIdentifier, and the scripts are loaded for the class loader of the target or class and
 * cached per loader. The matching script is then evaluated with the interceptor context and the
 * target. Separate metadata and telemetry scripts, loaded through the system class loader, fill in
 * probe metadata and telemetry data.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.MethodIdentifier;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.XmlUtil;
import com.zendeno.agent.util.collections.WeakKeyHashMap;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Bridge between the interception handling and scripted interceptions.
 */
public class ScriptProbe extends AbstractCallProbe implements TelemetryProbe {
    /**
     * Maps each class loader to a WeakReference to that loader's map from method identifier to
     * loaded scripts, so a per-loader cache can be dropped, and findHooks rebuilds it when needed.
     */
    @SuppressWarnings("unchecked")
    private Map loaderMaps = Collections.synchronizedMap(new WeakKeyHashMap());
    private Map methodGroups = new HashMap();
    private boolean ignoreRecursiveCalls;

    private String metaDataScriptName;
    private String telemetryDataScriptName;
    private String probeName;
    private String probeDescription;

    Script telemetryScript;
    private boolean telemetryLoaded = false;

    /**
     * Holds one reusable MethodIdentifier per thread, re-initialised on every interception;
     * because it changes on the next call, findHooks stores a new identifier as its cache key
     * instead of this one.
     */
    private ThreadLocal identifierHolder = new IdentifierThreadLocal(this);

    public ScriptProbe(XMLElement probeElement) throws IOException {
        ignoreRecursiveCalls = probeElement.getBooleanAttribute("ignoreRecursiveCalls", false);
        metaDataScriptName = XmlUtil.getChildText(probeElement, "metaDataScript");
        telemetryDataScriptName = XmlUtil.getChildText(probeElement, "telemetryDataScript");
        probeName = probeElement.getStringAttribute("name", "Unknown");
        probeDescription = probeElement.getStringAttribute("description", "[No description set]");

        Vector methodGroupElements = probeElement.getChildren();
        for (int i=0; i<methodGroupElements.size(); i++) {
            XMLElement methodGroupElement = (XMLElement)methodGroupElements.get(i);
            // Only methodGroup children define hooks; other children, such as the script name
            // elements, are skipped.
            if (!methodGroupElement.getName().equalsIgnoreCase("methodGroup")) {
                continue;
            }
            // All methods of one group share this ScriptGroup; a null or empty script name makes
            // loadScript return null for that hook.
            ScriptGroup scriptGroup = new ScriptGroup(
                    XmlUtil.getChildText(methodGroupElement, "enterScript"),
                    XmlUtil.getChildText(methodGroupElement, "exitScript"),
                    XmlUtil.getChildText(methodGroupElement, "exceptionScript")
            );

            XMLElement methodsElement = XmlUtil.getChild(methodGroupElement, "methods");
            Vector methodElements = methodsElement.getChildren();

            for (int j=0; j<methodElements.size(); j++) {
                XMLElement methodElement = (XMLElement)methodElements.get(j);
                MethodIdentifier methodID = new MethodIdentifier(methodElement);
                // A method listed in more than one group keeps the group read last.
                methodGroups.put(methodID, scriptGroup);
            }
        }
    }

    @Override
    public void interceptionEnter(
        InterceptorContext interceptorContext,
        Object target,
        Class     cls,
        String clsName,
        String methodName,
        String    signature,
        Object[] params
    ) {
        try {
            // Nothing is looked up or evaluated while the context is not recording.
            if (!interceptorContext.isRecording()) {
                return;
            }
            MethodIdentifier methodID = (MethodIdentifier)identifierHolder.get();
            methodID.init(clsName, methodName, signature);

            HookScripts hookScripts = findHooks(target, cls, methodID);

            if (hookScripts == null) {
                return;
            }
            Script enterScript = hookScripts.enterScript;
            if (enterScript == null) {
                return;
            }
            // The script receives the interceptor context, the target and then the call's
            // arguments; a call with two arguments gives an array of four, and null params gives
            // an array of two.
            Object[] scriptParams = new Object[2 + (params != null ? params.length : 0)];
            scriptParams[0] = interceptorContext;
            scriptParams[1] = target;
            if (params != null) {
                System.arraycopy(params, 0, scriptParams, 2, params.length);
            }
            enterScript.evaluate(scriptParams);
        } catch (Throwable t) {
            t.printStackTrace(TriggerLog.out);
        }
    }

    @Override
    public void interceptionExit(
        InterceptorContext interceptorContext,
        Object target,
        Class     cls,
        String clsName,
        String methodName,
        String    signature,
        Object returnValue
    ) {
        try {
            if (!interceptorContext.isRecording()) {
                return;
            }
            MethodIdentifier methodID = (MethodIdentifier)identifierHolder.get();
            methodID.init(clsName, methodName, signature);

            HookScripts hookScripts = findHooks(target, cls, methodID);
            if (hookScripts == null) {
                return;
            }
            Script exitScript = hookScripts.exitScript;
            if (exitScript == null) {
                return;
            }
            // Exit scripts get exactly three parameters: context, target and return value.
            exitScript.evaluate(new Object[] { interceptorContext, target, returnValue});
        } catch (Throwable t) {
            t.printStackTrace(TriggerLog.out);
        }
    }

    @Override
    public void interceptionExceptionExit(
        InterceptorContext interceptorContext,
        Object target,
        Class     cls,
        String clsName,
        String methodName,
        String    signature,
        Throwable exception
    ) {
        try {
            if (!interceptorContext.isRecording()) {
                return;
            }
            MethodIdentifier methodID = (MethodIdentifier)identifierHolder.get();
            methodID.init(clsName, methodName, signature);

            HookScripts hookScripts = findHooks(target, cls, methodID);
            if (hookScripts == null) {
                return;
            }
            Script exceptionScript = hookScripts.exceptionScript;
            if (exceptionScript == null) {
                return;
            }
            exceptionScript.evaluate(new Object[] { interceptorContext, target, exception });
        } catch (Throwable t) {
            t.printStackTrace(TriggerLog.out);
        }
    }

    @Override
    public ProbeMetaData getMetaData() {
        // The metadata script is loaded on every call through the system class loader. A missing
        // name, a failed load or any error while running it yields null, which
        // ProbeRegistry.registerCustomProbe treats as a probe not to register.
        try {
            if (metaDataScriptName == null) {
                return null;
            }
            Script metaDataScript = loadScript(metaDataScriptName, ClassLoader.getSystemClassLoader());
            if (metaDataScript == null) {
                return null;
            }
            ProbeMetaData metaData = ProbeMetaData.create(probeName);
            if (probeDescription.trim().length() > 0) {
                metaData.description(probeDescription);
            }
            // The script receives the new metadata object and fills it in before it is returned.
            metaDataScript.evaluate(new Object[] { metaData});
            return metaData;
        } catch (Throwable t) {
            t.printStackTrace(TriggerLog.out);
            return null;
        }
    }

    public void fillTelemetryData(ProbeContext probeContext, int[] telemetryGroupIDs) {
        try {
            if (telemetryDataScriptName != null) {
                // The telemetry script is loaded only once; telemetryLoaded is set even when
                // loading fails, so a failed load leaves telemetryScript null and is not retried.
                if (!telemetryLoaded) {
                    telemetryScript = loadScript(telemetryDataScriptName, ClassLoader.getSystemClassLoader());
                    telemetryLoaded = true;
                }
                if (telemetryScript != null) {
                    telemetryScript.evaluate(new Object[] {probeContext, telemetryGroupIDs});
                }
            }
        } catch (Throwable t) {
            t.printStackTrace(TriggerLog.out);
        }
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    // hook scripts are loaded and cached separately for each class loader
    private HookScripts findHooks(Object target, Class cls, MethodIdentifier methodID) {
        // The loader comes from the target's class, else from cls, else from the system class
        // loader, which also stands in when a class reports a null loader.
        ClassLoader loader = null;
        if (target != null) {
            loader = target.getClass().getClassLoader();
        } else if (cls != null ) {
            loader = cls.getClassLoader();
        }
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }

        Reference reference;
        Map loaderMap = null;
        reference = (Reference)loaderMaps.get(loader);
        // The per-loader map may have been cleared through its WeakReference, in which case a
        // fresh one replaces it.
        if (reference != null) {
            loaderMap = (Map)reference.get();
        }
        if (loaderMap == null) {
            loaderMap = Collections.synchronizedMap(new HashMap());
            loaderMaps.put(loader, new WeakReference(loaderMap));
        }

        // A cached entry is found under the exact identifier. On a miss the exact method group is
        // tried, then the one without a signature, and the loaded scripts are cached under a new
        // identifier with the full signature. Methods that belong to no group are not cached, so
        // they are looked up again on every call.
        HookScripts hookScripts = (HookScripts)loaderMap.get(methodID);
        if (hookScripts == null) {
            ScriptGroup scriptGroup = (ScriptGroup)methodGroups.get(methodID);
            if (scriptGroup == null) {
                // a method without a signature stands for all its overloads
                scriptGroup = (ScriptGroup)methodGroups.get(new MethodIdentifier(methodID.getClassName(), methodID.getMethodName(), null));
            }
            if (scriptGroup != null) {
                hookScripts = new HookScripts(
                        loadScript(scriptGroup.enterScript, loader),
                        loadScript(scriptGroup.exitScript, loader),
                        loadScript(scriptGroup.exceptionScript, loader)
                );
                loaderMap.put(new MethodIdentifier(methodID.getClassName(), methodID.getMethodName(), methodID.getSignature()), hookScripts);
            }
        }

        return hookScripts;
    }

    private Script loadScript(String scriptName, ClassLoader loader) {
        if (scriptName == null || scriptName.length() == 0) {
            return null;
        }
        try {
            // Load failures are logged and turned into null, so one bad script leaves the other
            // hooks of the group usable.
            return TriggerManager.getAgentScript(scriptName, loader);
        } catch (Throwable t) {
            TriggerLog.out.println("Could not load script " + scriptName);
            t.printStackTrace(TriggerLog.out);
        }
        return null;
    }

    public Collection getMethodIdentifiers() {
        // Returns the HashMap's key set view, which reflects the method-to-group map itself.
        return methodGroups.keySet();
    }

    public boolean isIgnoreRecursiveCalls() {
        return ignoreRecursiveCalls;
    }
}
