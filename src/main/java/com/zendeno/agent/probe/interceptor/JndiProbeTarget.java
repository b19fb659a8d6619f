/*
 * Static entry points that forward to the installed JndiInterceptor: enterJndi calls
 * recordInterface, enterJndiProxy calls recordTarget, and exitJndi calls recordInterfaces. Each
 * returns while the probe field is null and passes failures to handleThrowable. The examined
 * object comes first, ahead of the class.
 */
package com.zendeno.agent.probe.interceptor;

public class JndiProbeTarget {

    public static JndiInterceptor probe;

    public static void enterJndi(Object obj, Class clazz, Object callee) throws Throwable {
        JndiInterceptor probe = JndiProbeTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.recordInterface(obj, clazz, callee);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void enterJndiProxy(Object obj, Class clazz, Object arg, Object callee) throws Throwable {
        JndiInterceptor probe = JndiProbeTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            // A callee that is not a Class raises ClassCastException, which goes to
            // handleThrowable instead of recordTarget.
            probe.recordTarget(obj, clazz, arg, (Class) callee);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void exitJndi(Object obj, Class clazz, Object callee) throws Throwable {
        JndiInterceptor probe = JndiProbeTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.recordInterfaces(obj, clazz, callee);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

}
