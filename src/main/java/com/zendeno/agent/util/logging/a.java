package com.zendeno.agent.util.logging;

public class a {
    /**
     * The default logger writes to standard error.
     */
    public static b a = message -> System.err.println("ZendeNo> " + message);
}
