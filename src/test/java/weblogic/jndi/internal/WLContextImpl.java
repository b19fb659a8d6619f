package weblogic.jndi.internal;

import weblogic.rjvm.BasicOutboundRequest;
import weblogic.rjvm.MsgAbbrevOutputStream;

import javax.naming.Name;

/** Plays the part of WebLogic's class of this name, which cannot be had here: only what the agent's hooks read. */
public class WLContextImpl {
    public Object lookup(Name name, String key) {
        new BasicOutboundRequest(new MsgAbbrevOutputStream()).sendOneWay();
        return key;
    }
}
