/*
 * Keeps a table of interception builders keyed by internal class name, and passes generic enter,
 * exit and exception-exit calls to the probe registered under an id. registerInterceptions builds
 * a new table and publishes it. If asked to, and the agent is running, it then retransforms the
 * loaded classes that the table names. The three forwarding methods look up the probe on each call
 * and drop the call when no AbstractCallProbe is registered. Any throwable from the probe goes to
 * that probe's handleThrowable.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.definition.ProbeEntry;
import com.zendeno.agent.util.InterceptionMethodBuilder;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the table of interceptions that the weaver works from, by class in internal form. Woven
 * methods whose interception names no hook call the generic path here, which hands the call to
 * the registered probe of the interception's id.
 */
public class InterceptionCallee {
    /**
     * Each registration publishes a fully built map with one volatile write, so readers need no
     * lock; before the first registration, lookups find nothing.
     */
    private static volatile Map<String, List<InterceptionMethodBuilder>> interceptions = Collections.emptyMap();

    /**
     * Replaces the table. With retransform, classes that are already loaded are woven again.
     */
    public static void registerInterceptions(InterceptionMethodBuilder[] builders, boolean retransform) {
        Map<String, List<InterceptionMethodBuilder>> table = new HashMap<String, List<InterceptionMethodBuilder>>();
        for (InterceptionMethodBuilder builder : builders) {
            // Keys use internal form, e.g. java.util.Map becomes java/util/Map, to match the names
            // weaving looks up; builders for one class share a list in arrival order.
            table.computeIfAbsent(builder.getClassName().replace('.', '/'), name -> new ArrayList<InterceptionMethodBuilder>()).add(builder);
        }
        // Published before retransforming, so the weaving that retransformClasses triggers reads
        // the new table.
        interceptions = table;
        AgentInstance agent = AgentInstance.current();
        // Without a current agent there is no Instrumentation, so only the table changes.
        if (retransform && agent != null) {
            Instrumentation instrumentation = agent.getInstrumentation();
            List<Class> loaded = new ArrayList<Class>();
            for (Class cls : instrumentation.getAllLoadedClasses()) {
                // Classes the JVM reports as unmodifiable are left out, since retransformClasses
                // rejects them.
                if (table.containsKey(cls.getName().replace('.', '/')) && instrumentation.isModifiableClass(cls)) {
                    loaded.add(cls);
                }
            }
            try {
                if (!loaded.isEmpty()) {
                    instrumentation.retransformClasses(loaded.toArray(new Class[0]));
                }
            } catch (Exception e) {
                // The failure is reported, not thrown; the new table stays in place.
                System.err.println("ZendeNo> Could not retransform " + loaded + ": " + e);
            }
        }
    }

    /**
     * The interceptions of a class, given in internal form.
     */
    public static List<InterceptionMethodBuilder> getInterceptions(String className) {
        List<InterceptionMethodBuilder> builders = interceptions.get(className);
        // Never returns null, so callers can iterate without a check.
        return builders == null ? Collections.<InterceptionMethodBuilder>emptyList() : builders;
    }

    public static void enter(int probeId, Class cls, Object target, String methodName, String signature, Object[] params) {
        // A null entry drops the call; the lookup runs on each call, so registry changes show at
        // the next one.
        ProbeEntry entry = lookup(probeId);
        if (entry != null) {
            try {
                ((AbstractCallProbe)entry.getProbe()).interceptionEnter(entry.getContext(), target, cls, cls.getName(), methodName, signature, params);
            } catch (Throwable t) {
                // A throwable from the probe is handed to the probe and does not reach the woven
                // method.
                handleThrowable(entry, t);
            }
        }
    }

    /**
     * returnValue arrives boxed, or null when the method returns nothing.
     */
    public static void exit(int probeId, Object returnValue, Class cls, Object target, String methodName, String signature) {
        ProbeEntry entry = lookup(probeId);
        if (entry != null) {
            try {
                ((AbstractCallProbe)entry.getProbe()).interceptionExit(entry.getContext(), target, cls, cls.getName(), methodName, signature, returnValue);
            } catch (Throwable t) {
                handleThrowable(entry, t);
            }
        }
    }

    /**
     * Called from the woven handler, which rethrows the exception afterwards.
     */
    public static void exceptionExit(int probeId, Throwable exception, Class cls, Object target, String methodName, String signature) {
        ProbeEntry entry = lookup(probeId);
        if (entry != null) {
            try {
                ((AbstractCallProbe)entry.getProbe()).interceptionExceptionExit(entry.getContext(), target, cls, cls.getName(), methodName, signature, exception);
            } catch (Throwable t) {
                handleThrowable(entry, t);
            }
        }
    }

    /**
     * The registered entry of the id, when its probe takes the generic interception calls.
     */
    private static ProbeEntry lookup(int probeId) {
        ProbeEntry entry = ProbeRegistry.lookupProbe(probeId);
        // instanceof is false for a null probe too, so both cases yield null.
        return entry != null && entry.getProbe() instanceof AbstractCallProbe ? entry : null;
    }

    private static void handleThrowable(ProbeEntry entry, Throwable t) {
        // A failure in the probe's own handler is swallowed.
        try {
            ((AbstractCallProbe)entry.getProbe()).handleThrowable(t);
        } catch (Throwable ignore) {
        }
    }
}
