/*
 * Server-side state for one dispatch, kept on RmiCallProbe's stack; an interceptionId of zero
 * means none was entered.
 */
package com.zendeno.agent.probe.builtin;

import java.lang.reflect.Method;

public class ServerCallState {

    boolean nextCallHandled;
    long interceptionId;
    Method method;
    RemoteCallPayload payload;
    Throwable exception;

}
