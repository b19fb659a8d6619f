package org.jboss.as.ejb3.remote.protocol.versionone;

import java.util.Map;

/** Plays the part of JBoss's class of this name, which cannot be had here: only what the agent's hooks read. */
public class MethodInvocationMessageHandler {
    public Object invokeMethod(String bean, Object[] parameters, Map<String, Object> attachments) {
        return bean;
    }
}
