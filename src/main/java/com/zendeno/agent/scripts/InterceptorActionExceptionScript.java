package com.zendeno.agent.scripts;

import com.zendeno.agent.AgentInstance;
import com.zendeno.agent.util.Script;

/**
 * A script run when an intercepted method throws; it gets the exception.
 */
public abstract class InterceptorActionExceptionScript implements Script {
    public abstract void handleException(AgentInstance agent, Throwable exception) throws Exception;

    public Object evaluate(Object[] params) throws Exception {
        handleException((AgentInstance)params[0], (Throwable)params[1]);
        return null;
    }
}
