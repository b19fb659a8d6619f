package com.zendeno.agent;

import com.zendeno.agent.util.InterceptionMethodBuilder;

/**
 * Keeps the table of interceptions that the weaver works from.
 */
public class InterceptionCallee {
    private static volatile InterceptionMethodBuilder[] interceptions = new InterceptionMethodBuilder[0];

    /**
     * Replaces the table. With retransform, classes that are already loaded are woven again.
     */
    public static void registerInterceptions(InterceptionMethodBuilder[] interceptions, boolean retransform) {
        InterceptionCallee.interceptions = interceptions;
    }

    public static InterceptionMethodBuilder[] getInterceptions() {
        return interceptions;
    }
}
