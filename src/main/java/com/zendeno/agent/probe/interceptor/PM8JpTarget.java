/*
 * Single enter hook that passes a call site and a throwable to the ExceptionalInterceptor in
 * probe. It does nothing when probe is null and routes its own failures to handleThrowable.
 */
package com.zendeno.agent.probe.interceptor;

public class PM8JpTarget {
    public static ExceptionalInterceptor probe;

    public static void __ejt_i_enter_exceptional(Class callSite, Object throwable) throws Throwable {
        ExceptionalInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.enterExceptional(callSite, throwable);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }
}
