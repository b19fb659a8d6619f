package com.zendeno.agent.util.logging;

public class Loggers {
    /**
     * The default logger writes to standard error.
     */
    public static Logger defaultLogger = message -> System.err.println("ZendeNo> " + message);
}
