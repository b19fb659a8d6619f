/*
 * Each lookup or bind pushes one entry onto a per-thread stack in its enter hook and pops it in
 * its exit or exception hook, so entries pair with calls by nesting. The entry is a timed payload
 * for the outermost call made while recording, and null for any other call. exit records the
 * payload and, when given a throwable, adds a FAILED event to it.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.payload.TypedPayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

/**
 * The JNDI probe (id -3): lookups and binds of the JDK's initial context, by name. A call that
 * throws is recorded too, with an event that names the exception. Calls nested in a recorded one
 * are not recorded.
 */
public class JndiProbe extends AbstractCallProbe {
    private static final String CONTEXT_CLASS = "javax.naming.InitialContext";
    /**
     * These values are the positions of the names given to customTypeNames in getMetaData; enter
     * and the FAILED event use them as type numbers.
     */
    private static final int LOOKUP = 0;
    private static final int BIND = 1;
    private static final int FAILED = 2;

    private final ThreadLocalStack calls = new ThreadLocalStack();

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("JNDI").payload(true).events(true);
        metaData.customTypeNames(new String[] {"Lookup", "Bind", "Failed"});
        return metaData;
    }

    /**
     * One builder per hook of ErrorHooks; its flags leave it that one hook.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
            new InterceptionMethodBuilder(CONTEXT_CLASS, "lookup", "*", 0x1800).withName("dispatchWithResult").withArgumentIndices(0),
            new InterceptionMethodBuilder(CONTEXT_CLASS, "lookup", "*", 0x1400).withName("dispatchExit"),
            new InterceptionMethodBuilder(CONTEXT_CLASS, "lookup", "*", 0xc00).withName("handleError"),
            new InterceptionMethodBuilder(CONTEXT_CLASS, "bind", "*", 0x1800).withName("dispatchWithArgs"),
            new InterceptionMethodBuilder(CONTEXT_CLASS, "bind", "*", 0x1400).withName("dispatchSimple"),
            new InterceptionMethodBuilder(CONTEXT_CLASS, "bind", "*", 0xc00).withName("handleErrorExit")};
    }

    public void dispatchWithResult(Class clazz, Object context, Object name) {
        enter(LOOKUP, name);
    }

    public void dispatchWithArgs(Class clazz, Object context, Object name, Object bound) {
        enter(BIND, name);
    }

    public void dispatchExit(Class clazz, Object context) {
        exit(null);
    }

    public void dispatchSimple(Class clazz, Object context) {
        exit(null);
    }

    public void handleError(Throwable t, Class clazz, Object context) {
        exit(t);
    }

    public void handleErrorExit(Throwable t, Class clazz, Object context) {
        exit(t);
    }

    /**
     * Only the outermost call of a thread records; a nested one pushes null.
     */
    private void enter(int type, Object name) {
        TypedPayloadInfo payload = null;
        if (calls.isEmpty() && contextImpl.isRecording()) {
            // For a lookup of jdbc/ds the description is the Lookup operation name, a space and
            // jdbc/ds; the -3 matches the probe id.
            payload = new TypedPayloadInfo(contextImpl, metaData.getOperationName(type) + " " + name, null, -3);
            ProbeHandler.fillTimingAndId(contextImpl, payload);
        }
        // Null is pushed too, so that each exit pops the entry of its own call and a nested call
        // never reaches the recorded payload.
        calls.push(payload);
    }

    private void exit(Throwable t) {
        // With an empty stack nothing is popped and nothing is recorded.
        TypedPayloadInfo payload = calls.isEmpty() ? null : (TypedPayloadInfo) calls.pop();
        if (payload == null) {
            return;
        }
        recordPayload(payload);
        if (t != null) {
            ProbeEvent event = (ProbeEvent) contextImpl.createCustomEvent(payload, FAILED, null);
            // The description is the payload's own, then a colon and the throwable's text, such as
            // its class name and message.
            event.setDescription(contextImpl, payload.getDescription() + ": " + t);
            contextImpl.addEvent(event);
        }
    }
}
