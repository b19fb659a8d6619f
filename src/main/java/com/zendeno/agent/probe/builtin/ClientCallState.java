/*
 * Client-side state for one remote invocation, kept on RmiCallProbe's per-thread stack:
 * connection, drop flag, payload and call site.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeHandler.CallSite;

import sun.rmi.transport.Connection;

public class ClientCallState {

    Connection connection;
    boolean connectionDropped;
    RemoteCallPayload payload;
    public CallSite callSite;

}
