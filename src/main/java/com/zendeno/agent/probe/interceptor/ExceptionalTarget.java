/*
 * Static bridge to the installed ExceptionalInterceptor: it does nothing while the probe field is
 * null and passes any failure to the probe's handleThrowable.
 */
package com.zendeno.agent.probe.interceptor;

public class ExceptionalTarget {

    public static ExceptionalInterceptor probe;

    public static void enterExceptional(Class clazz, Object obj) throws Throwable {
        ExceptionalInterceptor probe = ExceptionalTarget.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterExceptional(clazz, obj);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

}
