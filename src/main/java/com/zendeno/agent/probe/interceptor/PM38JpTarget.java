/*
 * Exit hooks for naming lookups and EJB proxy creation that pass their values to the
 * JndiInterceptor in the static probe field. They do nothing when probe is null and send
 * interceptor failures to its handleThrowable.
 */
package com.zendeno.agent.probe.interceptor;

public class PM38JpTarget {
    public static JndiInterceptor probe;

    public static void __ejt_i_exit_jbNaming(Object callSite, Class jndiName, Object jndiObject) throws Throwable {
        JndiInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.recordInterface(callSite, jndiName, jndiObject);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jbEjbProxy(Object callSite, Class proxyClass, Object jndiName, Object jndiObject) throws Throwable {
        JndiInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            // The fourth argument is cast to Class inside the try, so a value of another type ends
            // in handleThrowable; null passes the cast.
            tmpProbe.recordTarget(callSite, proxyClass, jndiName, (Class) jndiObject);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_wlNaming(Object callSite, Class jndiName, Object jndiObject) throws Throwable {
        JndiInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.recordInterfaces(callSite, jndiName, jndiObject);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }
}
