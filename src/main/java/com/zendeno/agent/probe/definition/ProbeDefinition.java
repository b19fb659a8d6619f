package com.zendeno.agent.probe.definition;

import com.zendeno.agent.SplitMethods;
import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.context.Intercept;
import com.zendeno.agent.probe.context.Intercepts;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.triggers.MethodIdentifier;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.Probe;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
    /**
     * The methods that the interceptions of a probe's @Intercepts stand for, by name; "exceptional"
     * stands for the methods the session config marks as exceptional, its split methods.
     */
    private static final Map<String, MethodIdentifier> INTERCEPTS = Map.of(
            "start", new MethodIdentifier("java.lang.Thread", "start", "()V"),
            "setName", new MethodIdentifier("java.lang.Thread", "setName", "(Ljava/lang/String;)V"),
            "sleep", new MethodIdentifier("java.lang.Thread", "sleep", null));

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
     * Hands each definition's probe to the public static fields of its hook class, and of the hook
     * classes its interceptions name, that take it. Definitions without a hook class are skipped.
     */
    public static void initTargets(List definitions, String suffix) {
        for (Iterator it = definitions.iterator(); it.hasNext();) {
            ProbeDefinition definition = (ProbeDefinition)it.next();
            Set<String> hookClasses = new LinkedHashSet<String>(List.of(definition.getTargetClassName(suffix)));
            for (InterceptionMethod method : definition.probe.getInterceptionMethods() == null ? new InterceptionMethod[0] : definition.probe.getInterceptionMethods()) {
                if (method instanceof InterceptionMethodBuilder && ((InterceptionMethodBuilder)method).getTargetClass() != null) {
                    hookClasses.add(((InterceptionMethodBuilder)method).getTargetClass().replace('/', '.'));
                }
            }
            for (String hookClass : hookClasses) {
                try {
                    Class target = Class.forName(hookClass, true, definition.probe.getClass().getClassLoader());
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
    }

    public int getId() {
        return id;
    }

    public Probe getProbe() {
        return probe;
    }

    /**
     * The probe's own interceptions and those of its @Intercepts, with their priority as flags.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        InterceptionMethod[] methods = probe.getInterceptionMethods();
        Intercepts intercepts = probe.getClass().getAnnotation(Intercepts.class);
        if (intercepts == null) {
            return methods;
        }
        List<InterceptionMethod> all = new ArrayList<InterceptionMethod>(methods == null ? List.of() : Arrays.asList(methods));
        for (Intercept intercept : intercepts.value()) {
            MethodIdentifier[] points = intercept.name().equals("exceptional") ? SplitMethods.methods
                    : new MethodIdentifier[] {INTERCEPTS.get(intercept.name())};
            for (MethodIdentifier point : points) {
                all.add(new InterceptionMethodBuilder(point.getClassName(), point.getMethodName(), point.getSignature(), intercept.priority())
                        .withName(intercept.name()));
            }
        }
        return all.toArray(new InterceptionMethod[0]);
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
