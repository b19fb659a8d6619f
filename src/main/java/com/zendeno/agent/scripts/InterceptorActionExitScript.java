package com.zendeno.agent.scripts;

import com.zendeno.agent.AgentInstance;
import com.zendeno.agent.util.Script;

/**
 * A script run when an intercepted method returns; it gets the return value.
 */
public abstract class InterceptorActionExitScript implements Script {
    public abstract void handleExit(AgentInstance agent, Object returnValue) throws Exception;

    public Object evaluate(Object[] params) throws Exception {
        handleExit((AgentInstance)params[0], params[1]);
        return null;
    }
}
