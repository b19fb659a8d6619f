package com.zendeno.agent.probe.definition;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.Probe;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A probe with its id, as registered.
 */
public abstract class ProbeDefinition implements ProbeEntry {
    /**
     * The hook classes that are not named by the convention, by probe id.
     */
    private static final Map<Integer, String> HOOK_CLASSES = Map.ofEntries(Map.entry(-3, "ErrorHooks"),
            Map.entry(-4, "IndexHooks"), Map.entry(-9, "ExecutorTarget"), Map.entry(-10, "ProbeDispatch"),
            Map.entry(-11, "CoreProbeBridge"), Map.entry(-37, "ExtendedTraceHooks"),
            Map.entry(-20, "com.zendeno.agent.callee.PM20Callee"), Map.entry(-21, "com.zendeno.agent.callee.PM21Callee"),
            Map.entry(-22, "com.zendeno.agent.callee.PM22Callee"), Map.entry(-23, "com.zendeno.agent.callee.PM23Callee"),
            Map.entry(-24, "com.zendeno.agent.callee.PM24Callee"));

    protected final Probe probe;
    protected int id;

    protected ProbeDefinition(Probe probe, int id) {
        this.probe = probe;
        this.id = id;
    }

    /**
     * The probe records into the given context.
     */
    protected void bind(ProbeContext2 context) {
        if (probe instanceof AbstractCallProbe && context != null) {
            ((AbstractCallProbe)probe).setContext(context);
        }
    }

    /**
     * Hands each definition's probe to the public static fields of its hook class that take it.
     * Definitions without a hook class are skipped.
     */
    public static void initTargets(List definitions, String suffix) {
        for (Iterator it = definitions.iterator(); it.hasNext();) {
            ProbeDefinition definition = (ProbeDefinition)it.next();
            try {
                Class target = Class.forName(definition.getTargetClassName(suffix), true, definition.probe.getClass().getClassLoader());
                for (Field field : target.getFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType().isInstance(definition.probe)) {
                        field.set(null, definition.probe);
                    }
                }
            } catch (ClassNotFoundException ignore) {
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public int getId() {
        return id;
    }

    public Probe getProbe() {
        return probe;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return probe.getInterceptionMethods();
    }

    /**
     * The hook class is PM&lt;-id&gt;&lt;suffix&gt; in the package of the probe class, unless the
     * probe's hooks stand in a class of another name.
     */
    public String getTargetClassName(String suffix) {
        String hookClass = HOOK_CLASSES.get(id);
        if (hookClass == null) {
            hookClass = "PM" + (-id) + suffix;
        }
        return hookClass.indexOf('.') >= 0 ? hookClass : probe.getClass().getPackage().getName() + "." + hookClass;
    }
}
