package org.jboss.ejb.client.remoting;

import org.jboss.ejb.client.EJBClientInvocationContext;
import org.jboss.ejb.client.EJBReceiverInvocationContext;

/** Plays the part of JBoss's class of this name, which cannot be had here: only what the agent's hooks read. */
public class RemotingConnectionEJBReceiver {
    public void processInvocation(EJBClientInvocationContext invocation, EJBReceiverInvocationContext receiver) {
        new AbstractMessageWriter().writeAttachments(null, invocation);
    }
}
