package org.jboss.ejb.client.naming.ejb;

/** Plays the part of JBoss's class of this name, which cannot be had here: only what the agent's hooks read. */
public interface EjbJndiIdentifier {
}
