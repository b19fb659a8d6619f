package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.PayloadHolder;
import com.zendeno.agent.probe.context.PayloadThreadLocal;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of the built-in probes that record operations on named objects: files, sockets, processes
 * and class loaders. Each operation gives a payload named by its type and object, and an event that
 * tells the bytes it moved or how it failed. Of the nested operations of a thread only the
 * outermost is recorded.
 */
abstract class OperationProbe extends AbstractCallProbe {
    /**
     * The flags of an interception with only an enter, an exit or an exception hook.
     */
    static final int ENTER = 0x1800;
    static final int EXIT = 0x1400;
    static final int EXCEPTION = 0xc00;

    private final Map<Object, String> names = Collections.synchronizedMap(new WeakHashMap<Object, String>());
    private final PayloadThreadLocal operations = new PayloadThreadLocal();

    /**
     * Meta data with the payload types, in the order of their numbers, and a count telemetry for
     * each.
     */
    static ProbeMetaData createMetaData(String name, String... types) {
        MetaDataImpl md = (MetaDataImpl) ProbeMetaData.create(name).payload(true).events(true).telemetry(true);
        md.customTypeNames(types);
        md.formatPayloadOperation(true);
        for (int i = 0; i < types.length; i++) {
            md.addCountTelemetry(types[i] + " Operations", new int[] {i}, "o" + i, true);
        }
        return md;
    }

    /**
     * Adds an interception of the method for each hook given (null for none), each with the chosen
     * arguments.
     */
    static void hooks(List<InterceptionMethod> list, String cls, String method, String descriptor, String enter, String exit,
            String exception, int... arguments) {
        String[] hooks = {enter, exit, exception};
        int[] flags = {ENTER, EXIT, EXCEPTION};
        for (int i = 0; i < hooks.length; i++) {
            if (hooks[i] != null) {
                list.add(new InterceptionMethodBuilder(cls, method, descriptor, flags[i]).withName(hooks[i]).withArgumentIndices(arguments));
            }
        }
    }

    void name(Object object, String name) {
        if (object != null && name != null) {
            names.put(object, name);
        }
    }

    String nameOf(Object object) {
        return object == null ? null : names.get(object);
    }

    /**
     * Starts an operation on the object. Objects without a name are not followed, at start and at
     * finish alike.
     */
    void start(Object object, int type) {
        begin(type, nameOf(object), -1);
    }

    /**
     * Finishes the operation on the object with the bytes it moved (-1 for the bytes known at its
     * start) or the throwable it failed with.
     */
    void finish(Object object, long bytes, Throwable failure) {
        if (nameOf(object) == null) {
            return;
        }
        Operation operation = (Operation) operations.currentPayload();
        if (operation != null) {
            record(operation, failure != null ? "failed: " + failure : detail(bytes >= 0 ? bytes : operation.bytes));
        }
    }

    /**
     * Enters an operation of the current thread; the outermost one gets a payload while recording.
     */
    void begin(int type, String name, long bytes) {
        if (name == null) {
            return;
        }
        PayloadHolder holder = (PayloadHolder) operations.get();
        if (holder.enter()) {
            holder.payload = operation(type, name, bytes);
        }
    }

    /**
     * A new operation with its timing started, or null while not recording.
     */
    Operation operation(int type, String name, long bytes) {
        return name != null && contextImpl.isRecording() ? new Operation(type, name, bytes) : null;
    }

    static String detail(long bytes) {
        return bytes >= 0 ? bytes + " bytes" : null;
    }

    /**
     * Records an operation that has no start, with a time of 0.
     */
    void recordNow(int type, String name, String detail) {
        Operation operation = operation(type, name, -1);
        if (operation != null) {
            record(operation, detail);
        }
    }

    void record(Operation operation, String detail) {
        operation.calculateTime(contextImpl);
        ProbeEvent event = (ProbeEvent) contextImpl.createCustomEvent(operation, operation.type, null);
        event.setDescription(contextImpl, detail == null ? operation.name : operation.name + ", " + detail);
        contextImpl.addEvent(event);
        contextImpl.addPayloadInfo(operation);
    }

    /**
     * An operation's payload: its type name and the object's name. The payload type is the probe
     * id.
     */
    class Operation extends BasePayloadInfo {
        final int type;
        final String name;
        final long bytes;
        private final int probeId = contextImpl.getDefinition().getId();

        Operation(int type, String name, long bytes) {
            super(contextImpl, metaData.getOperationName(type) + name);
            this.type = type;
            this.name = name;
            this.bytes = bytes;
            ProbeHandler.fillTimingAndId(contextImpl, this);
        }

        @Override
        public int getType() {
            return probeId;
        }
    }
}
