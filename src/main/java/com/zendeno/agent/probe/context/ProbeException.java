/*
 * Checked exception that only wraps another throwable as its cause.
 */
package com.zendeno.agent.probe.context;

public class ProbeException extends Exception {
    public ProbeException(Throwable cause) {
        super(cause);
    }
}
