package com.zendeno.agent.probe.definition;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.Probe;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

/**
 * A probe with its id, as registered.
 */
public abstract class ProbeDefinition implements ProbeEntry {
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
     * Hands each definition's probe to the static probe field of its hook class. Definitions
     * without a hook class are skipped.
     */
    public static void initTargets(List definitions, String suffix) {
        for (Iterator it = definitions.iterator(); it.hasNext();) {
            ProbeDefinition definition = (ProbeDefinition)it.next();
            try {
                Class target = Class.forName(definition.getTargetClassName(suffix), true, definition.probe.getClass().getClassLoader());
                Field field = target.getField("probe");
                field.set(null, definition.probe);
            } catch (ClassNotFoundException | NoSuchFieldException ignore) {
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
     * The hook class is PM&lt;-id&gt;&lt;suffix&gt; in the package of the probe class.
     */
    public String getTargetClassName(String suffix) {
        return probe.getClass().getPackage().getName() + ".PM" + (-id) + suffix;
    }
}
