package com.zendeno.agent.scripts;

import com.zendeno.agent.AgentInstance;
import com.zendeno.agent.util.Script;

/**
 * A script that a trigger's runScript action runs.
 */
public abstract class RunScript implements Script {
    public abstract void run(AgentInstance agent) throws Exception;

    public Object evaluate(Object[] params) throws Exception {
        run((AgentInstance)params[0]);
        return null;
    }
}
