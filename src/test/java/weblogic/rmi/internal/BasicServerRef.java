package weblogic.rmi.internal;

import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.spi.InboundRequest;
import weblogic.rmi.spi.OutboundResponse;

/** Plays the part of WebLogic's class of this name, which cannot be had here: only what the agent's hooks read. */
public class BasicServerRef {
    public void invoke(RuntimeMethodDescriptor method, InboundRequest request, OutboundResponse response) {
    }
}
