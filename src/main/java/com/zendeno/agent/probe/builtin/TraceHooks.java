/*
 * Forwards each hook to one method of the MongoDbProbe held in traceDispatcher. Numbered work goes
 * through recordOperationByCode, which gets three values after the class, and finishByCode, which
 * gets one, with codes 0 to 3 fixed in traceRoot, traceShallow, traceMid, traceDeep and their
 * Simple forms. The other hooks map to named record and finish methods for command, map-reduce,
 * group, insert and find-and-modify, plus finishQuery and recordOperation. Each hook reads the
 * field once, returns while it is null, and sends any Throwable, a failed cast included, to
 * handleThrowable.
 */
package com.zendeno.agent.probe.builtin;

import java.util.List;

/**
 * The hooks of the MongoDB probe.
 */
public class TraceHooks {
    /**
     * Every hook returns without work until this is set; the class only reads it.
     */
    public static MongoDbProbe traceDispatcher;

    // The level hooks below each pass a fixed level number.
    public static void traceRoot(Class clazz, Object methodName, Object threadName) throws Throwable {
        // Reading the field into a local once keeps the null check and the call on the same
        // reference if the field changes concurrently.
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        // This is level 0. traceShallow, traceMid and traceDeep send 1, 2 and 3 to the same
        // recordOperationByCode method. Here it receives methodName and threadName, but the level 1–3
        // hooks pass threadName and arg. The last two arguments therefore do not mean the same
        // thing at every level.
        try { traceDispatcher.recordOperationByCode(0, clazz, methodName, threadName); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    /**
     * finishByCode with code 0 gets threadName as its single value, while codes 1 to 3 pass the
     * value named arg, so that one value also differs by level.
     */
    public static void traceRootSimple(Class clazz, Object threadName) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.finishByCode(0, clazz, threadName); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    /**
     * traceExit sends threadName to finishCommand, and traceExitWithArg sends arg and threadName
     * to recordCommand, so the record side comes from the hook with WithArg in its name.
     */
    public static void traceExit(Class clazz, Object threadName) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.finishCommand(clazz, threadName); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    public static void traceExitWithArg(Class clazz, Object arg, Object threadName) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.recordCommand(clazz, arg, threadName); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    /**
     * traceEvent and traceEventExit go to recordMapReduce and finishMapReduce; version is an extra
     * argument on the record side only.
     */
    public static void traceEvent(Class clazz, Object eventName, Object version) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.recordMapReduce(clazz, eventName, version); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    public static void traceEventExit(Class clazz, Object eventName) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.finishMapReduce(clazz, eventName); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    /**
     * traceFault goes to finishGroup with one value, and traceFaultWithArg goes to recordGroup
     * with two.
     */
    public static void traceFault(Class clazz, Object data) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.finishGroup(clazz, data); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    public static void traceFaultWithArg(Class clazz, Object data1, Object data2) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.recordGroup(clazz, data1, data2); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    /**
     * arg2 is cast to List inside the try. Null passes through, and a value that is not a List
     * becomes a ClassCastException handed to handleThrowable. finishInsert, reached through
     * traceFinish, takes one plain value.
     */
    public static void traceList(Class clazz, Object arg1, Object arg2) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.recordInsert(clazz, arg1, (List) arg2); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    /**
     * Example: traceShallow(c, n, a) calls recordOperationByCode(1, c, n, a), and
     * traceShallowSimple(c, a) calls finishByCode(1, c, a). traceMid and traceDeep differ only in
     * the code, 2 and 3.
     */
    public static void traceShallow(Class clazz, Object threadName, Object arg) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.recordOperationByCode(1, clazz, threadName, arg); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    public static void traceShallowSimple(Class clazz, Object arg) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.finishByCode(1, clazz, arg); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    public static void traceMid(Class clazz, Object threadName, Object arg) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.recordOperationByCode(2, clazz, threadName, arg); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    public static void traceMidSimple(Class clazz, Object arg) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.finishByCode(2, clazz, arg); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    public static void traceDeep(Class clazz, Object threadName, Object arg) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.recordOperationByCode(3, clazz, threadName, arg); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    public static void traceDeepSimple(Class clazz, Object arg) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.finishByCode(3, clazz, arg); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    public static void traceFinish(Class clazz, Object data) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.finishInsert(clazz, data); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    /**
     * traceFull passes three untyped arguments to recordOperation, and traceSimple finishes
     * through finishQuery; neither uses a code number.
     */
    public static void traceFull(Class clazz, Object arg1, Object arg2, Object arg3) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.recordOperation(clazz, arg1, arg2, arg3); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    public static void traceSimple(Class clazz, Object data) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.finishQuery(clazz, data); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    public static void traceRecord(Class clazz, Object data) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.finishFindAndModify(clazz, data); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }

    /**
     * flag is a primitive boolean passed unchanged as the last argument of recordFindAndModify,
     * and traceRecord is the hook that reaches finishFindAndModify.
     */
    public static void traceWithFlag(Class clazz, Object arg1, Object arg2, boolean flag) throws Throwable {
        MongoDbProbe traceDispatcher = TraceHooks.traceDispatcher;
        if (traceDispatcher == null) return;
        try { traceDispatcher.recordFindAndModify(clazz, arg1, arg2, flag); } catch (Throwable t) { traceDispatcher.handleThrowable(t); }
    }
}
