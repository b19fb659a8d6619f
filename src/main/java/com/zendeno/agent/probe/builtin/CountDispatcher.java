package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.PayloadHolder;
import com.zendeno.agent.probe.context.PayloadThreadLocal;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The Cassandra probe (id -36): statements executed by the driver.
 */
public class CountDispatcher extends AbstractCallProbe {
    private static final String CLIENT_CLASS = "org.apache.cassandra.thrift.Cassandra$Client";
    /**
     * The calls of a node's Thrift API, each handled by a function of that name in its processors.
     */
    private static final String[] CALLS = ("add atomic_batch_mutate batch_mutate cas describe_cluster_name describe_keyspace"
            + " describe_keyspaces describe_local_ring describe_partitioner describe_ring describe_schema_versions describe_snitch"
            + " describe_splits describe_splits_ex describe_token_map describe_version execute_cql3_query execute_cql_query"
            + " execute_prepared_cql3_query execute_prepared_cql_query get get_count get_indexed_slices get_multi_slice get_paged_slice"
            + " get_range_slices get_slice insert login multiget_count multiget_slice prepare_cql3_query prepare_cql_query remove"
            + " remove_counter set_cql_version set_keyspace system_add_column_family system_add_keyspace system_drop_column_family"
            + " system_drop_keyspace system_update_column_family system_update_keyspace trace_next_query truncate").split(" ");

    /**
     * The last probe created, so that MethodCallPayload can prefix payload names with the name of
     * the operation.
     */
    static CountDispatcher INSTANCE;

    private PayloadThreadLocal recordingHolder = new PayloadThreadLocal();

    public CountDispatcher() {
        INSTANCE = this;
    }

    String getOperationName(int index) {
        return metaData.getOperationName(index);
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl md = (MetaDataImpl) ProbeMetaData.create("Cassandra").payload(true).events(true).telemetry(true);
        // The names are those of the execute methods, by the code of their hooks, then that of the
        // calls a Thrift processor handles.
        md.customTypeNames(new String[] {"CQL3", "CQL", "Processed"});
        md.formatPayloadOperation(true);
        md.addCountTelemetry("Executed Statements", new int[] {0, 1}, "es", true);
        md.addAverageDurationTelemetry("Average Statement Execution Time", new int[] {0, 1}, "at", true);
        return md;
    }

    /**
     * Code 0 is the CQL3 execute, code 1 the CQL one; both hand the query to the hooks. The
     * functions of a node's processors, by call, get PM36Callee's process hooks: the synchronous
     * one where it computes the result from the call's arguments, the asynchronous one where it
     * makes the callback that answers.
     */
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        List<InterceptionMethod> methods = new ArrayList<InterceptionMethod>(List.of(
        new InterceptionMethodBuilder(CLIENT_CLASS, "execute_cql3_query",
        "(Ljava/nio/ByteBuffer;Lorg/apache/cassandra/thrift/Compression;Lorg/apache/cassandra/thrift/ConsistencyLevel;)Lorg/apache/cassandra/thrift/CqlResult;",
        24832).withArgumentIndices(0).withName("execute_0"),
        new InterceptionMethodBuilder(CLIENT_CLASS, "execute_cql_query",
        "(Ljava/nio/ByteBuffer;Lorg/apache/cassandra/thrift/Compression;)Lorg/apache/cassandra/thrift/CqlResult;",
        24832).withArgumentIndices(0).withName("execute_1")));
        for (String call : CALLS) {
            methods.add(callee("Processor$" + call, "getResult", "(Ljava/lang/Object;Lorg/apache/thrift/TBase;)Lorg/apache/thrift/TBase;", "process", 1));
            methods.add(callee("AsyncProcessor$" + call, "getResultHandler",
                    "(Lorg/apache/thrift/server/AbstractNonblockingServer$AsyncFrameBuffer;I)Lorg/apache/thrift/async/AsyncMethodCallback;", "processAsync", 0));
        }
        return methods.toArray(new InterceptionMethod[0]);
    }

    private static InterceptionMethodBuilder callee(String function, String method, String descriptor, String name, int argument) {
        InterceptionMethodBuilder builder = new InterceptionMethodBuilder("org.apache.cassandra.thrift.Cassandra$" + function, method, descriptor, 0)
                .withName(name).withArgumentIndices(argument);
        builder.setTargetClass("com/zendeno/agent/callee/PM36Callee");
        return builder;
    }

    /**
     * Starts a payload named by the statement with its literals masked, so that statements that
     * differ only in values add up. Only the outermost execute of a thread records.
     */
    public void enterExecute(int code, Class clazz, Object instance, Object param) {
        PayloadHolder holder = enter();
        if (holder != null) start(holder, code, mask(param));
    }

    /**
     * The thread's holder, when recording and this is its outermost call; null otherwise.
     */
    private PayloadHolder enter() {
        if (!contextImpl.isRecording()) return null;
        PayloadHolder holder = (PayloadHolder) recordingHolder.get();
        return holder.enter() ? holder : null;
    }

    private static String mask(Object query) {
        String text = query instanceof ByteBuffer
                ? StandardCharsets.UTF_8.decode(((ByteBuffer) query).duplicate()).toString() : String.valueOf(query);
        return text.trim().replaceAll("'(?:[^']|'')*'|\\b\\d+(?:\\.\\d+)?\\b", "?");
    }

    private void start(PayloadHolder holder, int code, String text) {
        MethodCallPayload payload = new MethodCallPayload(contextImpl, code, text);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
        holder.payload = payload;
    }

    public void exitExecute(int code, Class clazz, Object instance) {
        // currentPayload also leaves the nesting level that enterExecute entered.
        MethodCallPayload payload = (MethodCallPayload) recordingHolder.currentPayload();
        if (!contextImpl.isRecording()) return;
        finish(payload);
    }

    /**
     * Records the payload once: takeName hands the name over only the first time.
     */
    private void finish(MethodCallPayload payload) {
        String name = payload == null ? null : payload.takeName();
        if (name != null) recordPayloadEvent(payload, payload.getMethodIndex(), name);
    }

    /**
     * A Thrift processor handles a call: function is its ProcessFunction, args the call's
     * arguments, whose query, where they have one, names the payload with the call. It nests with
     * the executes, so a call that executes statements is counted once.
     */
    public void enterProcess(Class clazz, Object function, Object args) {
        PayloadHolder holder = enter();
        if (holder == null) return;
        Object query = FieldLookup.lookupField(args.getClass(), "query").get(args);
        start(holder, 2, callName(function) + (query == null ? "" : " " + mask(query)));
    }

    private static String callName(Object function) {
        return String.valueOf(FieldLookup.findMethod(function.getClass(), "getMethodName", new Class[0]).invoke(function));
    }

    public void exitProcess(Class clazz) {
        exitExecute(2, clazz, null);
    }

    /**
     * A call that fails in the processor is recorded as one that returns.
     */
    public void exceptionProcess(Throwable t, Class clazz) {
        exitExecute(2, clazz, null);
    }

    /**
     * An asynchronous Thrift processor makes the callback that answers a call: function is its
     * AsyncProcessFunction. The call is timed until the callback is called.
     */
    public void enterProcessAsync(Class clazz, Object function, Object frameBuffer) {
        PayloadHolder holder = enter();
        if (holder != null) start(holder, 2, callName(function));
    }

    /**
     * Returns the callback in a proxy of its interfaces that records the payload when the call
     * completes or fails, before passing it on.
     */
    public Object exitProcessAsync(Object callback, Class clazz, Class declaringClass) {
        MethodCallPayload payload = (MethodCallPayload) recordingHolder.currentPayload();
        if (!contextImpl.isRecording() || payload == null || callback == null) return callback;
        return Proxy.newProxyInstance(callback.getClass().getClassLoader(), callback.getClass().getInterfaces(),
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() != Object.class) finish(payload);
                    try {
                        return method.invoke(callback, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /**
     * No callback was made, so the call ends here.
     */
    public void exceptionProcessAsync(Throwable t, Class clazz) {
        exitExecute(2, clazz, null);
    }
}
