package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;

/**
 * The class loader probe (id -5): classes loaded by class loaders. There is one for the agent.
 */
public class ClassLoaderProbe extends AbstractCallProbe {
    private static final ClassLoaderProbe instance = new ClassLoaderProbe();

    private ClassLoaderProbe() {
    }

    public static ClassLoaderProbe getInstance() {
        return instance;
    }
}
