/*
 * A script whose run method prints one fixed line to standard output.
 */
package com.zendeno.agent;

import com.zendeno.agent.scripts.RunScript;

public class JvmStarted extends RunScript {
    public void run(AgentInstance agent) {
        System.out.println("ZendeNo script: JVM started");
    }
}
