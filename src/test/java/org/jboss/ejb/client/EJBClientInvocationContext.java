package org.jboss.ejb.client;

import java.util.HashMap;
import java.util.Map;

/** Plays the part of JBoss's class of this name, which cannot be had here: only what the agent's hooks read. */
public class EJBClientInvocationContext {
    private final Map<String, Object> data = new HashMap<>();

    public Map<String, Object> getContextData() {
        return data;
    }
}
