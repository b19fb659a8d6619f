/*
 * Its run method prints one line with the current date and time.
 */
package com.zendeno.agent;

import com.zendeno.agent.scripts.RunScript;

public class TimerTick extends RunScript {
    public void run(AgentInstance agent) {
        System.out.println("ZendeNo script: timer " + new java.util.Date());
    }
}
