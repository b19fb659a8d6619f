package com.zendeno.agent.probe.structures;

/**
 * A call site of another JVM, read from the remote string of a ProbeHandler.CallSite: the JVM,
 * the call site's id there and the method that made the call.
 */
public class InterceptionKey {
    private final String jvm;
    private final long callSiteId;
    private final String method;

    private InterceptionKey(String jvm, long callSiteId, String method) {
        this.jvm = jvm;
        this.callSiteId = callSiteId;
        this.method = method;
    }

    /**
     * Returns null when the text is not a remote call-site string.
     */
    public static InterceptionKey parse(String text) {
        String[] parts = text.split("/", 3);
        if (parts.length != 3) {
            return null;
        }
        try {
            return new InterceptionKey(parts[0], Long.parseLong(parts[1]), parts[2]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return jvm + "/" + callSiteId + "/" + method;
    }
}
