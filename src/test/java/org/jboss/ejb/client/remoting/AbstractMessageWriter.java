package org.jboss.ejb.client.remoting;

import org.jboss.ejb.client.EJBClientInvocationContext;

import java.io.ObjectOutput;

/** Plays the part of JBoss's class of this name, which cannot be had here: only what the agent's hooks read. */
public class AbstractMessageWriter {
    public void writeAttachments(ObjectOutput output, EJBClientInvocationContext invocation) {
    }
}
