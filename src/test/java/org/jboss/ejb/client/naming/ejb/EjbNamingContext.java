package org.jboss.ejb.client.naming.ejb;

import java.lang.reflect.Proxy;

/** Plays the part of JBoss's class of this name, which cannot be had here: only what the agent's hooks read. */
public class EjbNamingContext {
    public Object doCreateProxy(Class<?> view, EjbJndiIdentifier identifier) {
        return Proxy.newProxyInstance(view.getClassLoader(), new Class[] {view}, (proxy, method, args) -> null);
    }
}
