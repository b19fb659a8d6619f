/*
 * Probe registered as exceptional with priority 6144 that lists no interception methods of its own
 * (it returns null) and only notifies Agent on entry.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.context.Intercept;
import com.zendeno.agent.probe.context.Intercepts;
import com.zendeno.api.agent.probe.InterceptionMethod;

@Intercepts(@Intercept(name = "exceptional", priority = 6144))
public class ExceptionalInterceptor extends InterceptorProbe {

    public ExceptionalInterceptor() {
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    public void enterExceptional(Class clazz, Object obj) {
        // Both arguments are ignored; the call reaches here through ExceptionalTarget.
        Agent.enterExceptionalMethod();
    }

}
