package weblogic.rmi.spi;

/** Plays the part of WebLogic's class of this name, which cannot be had here: only what the agent's hooks read. */
public interface OutboundResponse {
}
