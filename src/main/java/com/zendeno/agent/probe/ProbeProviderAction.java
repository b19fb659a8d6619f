package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.Probe;

import java.security.PrivilegedAction;
import java.util.concurrent.Callable;

/**
 * Creates the provider class named by the zendeno.probeProvider property and returns its probes.
 * The provider is a Callable that returns a Probe array.
 */
class ProbeProviderAction implements PrivilegedAction {
    private final String providerClassName;

    ProbeProviderAction(String providerClassName) {
        this.providerClassName = providerClassName;
    }

    public Object run() {
        try {
            Class providerClass = Class.forName(providerClassName, true, ClassLoader.getSystemClassLoader());
            return (Probe[])((Callable)providerClass.getDeclaredConstructor().newInstance()).call();
        } catch (Exception e) {
            throw new IllegalStateException("ZendeNo> Could not load probe provider " + providerClassName, e);
        }
    }
}
