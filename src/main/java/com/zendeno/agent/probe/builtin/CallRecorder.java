package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.payload.TypedPayloadInfo;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.api.agent.probe.ThreadLocalStack;

/**
 * The calls a probe has entered and not left yet, for each thread. Each call holds the payload
 * that times it, or null while the probe does not record, so enter and leave stay paired.
 */
class CallRecorder {
    private final ThreadLocalStack calls = new ThreadLocalStack();
    private final int type;

    CallRecorder(int type) {
        this.type = type;
    }

    /**
     * Enters a call named name; a null name enters a call that is not recorded. The memento keeps
     * what the probe needs when the call is left.
     */
    void enter(ProbeContext2 context, String name, Object memento) {
        TypedPayloadInfo payload = null;
        if (name != null && context.isRecording()) {
            payload = new TypedPayloadInfo(context, name, memento, type);
            ProbeHandler.fillTimingAndId(context, payload);
        }
        calls.push(payload);
    }

    /**
     * The payload of the innermost call, null when there is none or it is not recorded.
     */
    TypedPayloadInfo current() {
        return calls.isEmpty() ? null : (TypedPayloadInfo)calls.peek();
    }

    /**
     * Takes the payload of the innermost call, which another thread resumes; this thread then
     * leaves the call without recording it.
     */
    TypedPayloadInfo handOver() {
        TypedPayloadInfo payload = (TypedPayloadInfo)calls.pop();
        calls.push(null);
        return payload;
    }

    /**
     * Enters a call handed over by another thread, with its payload (null when not recorded).
     */
    void resume(TypedPayloadInfo payload) {
        calls.push(payload);
    }

    /**
     * Leaves the innermost call and records its payload with an event of the given type whose
     * description is detail, or the payload's name when detail is null. A negative type drops the
     * call.
     */
    void leave(ProbeContext2 context, int eventType, String detail) {
        TypedPayloadInfo payload = calls.isEmpty() ? null : (TypedPayloadInfo)calls.pop();
        if (payload == null || eventType < 0) {
            return;
        }
        payload.calculateTime(context);
        ProbeEvent event = (ProbeEvent)context.createCustomEvent(payload, eventType, null);
        event.setDescription(context, detail == null ? payload.getDescription() : detail);
        context.addEvent(event);
        context.addPayloadInfo(payload);
    }

    /**
     * Calls a method without parameters of an object of the application; null for a null object.
     */
    static Object call(Object target, String method) {
        return target == null ? null : FieldLookup.findMethod(target.getClass(), method, new Class[0]).invoke(target);
    }
}
