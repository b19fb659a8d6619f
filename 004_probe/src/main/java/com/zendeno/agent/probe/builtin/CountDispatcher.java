package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.PayloadHolder;
import com.zendeno.agent.probe.context.PayloadThreadLocal;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The Cassandra probe (id -36): statements executed by the driver.
 */
public class CountDispatcher extends AbstractCallProbe {
    private static final String CLIENT_CLASS = "org.apache.cassandra.thrift.Cassandra$Client";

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
        // The names are those of the execute methods, by the code of their hooks.
        md.customTypeNames(new String[] {"CQL3", "CQL"});
        md.formatPayloadOperation(true);
        md.addCountTelemetry("Executed Statements", new int[] {0, 1}, "es", true);
        md.addAverageDurationTelemetry("Average Statement Execution Time", new int[] {0, 1}, "at", true);
        return md;
    }

    /**
     * Code 0 is the CQL3 execute, code 1 the CQL one; both hand the query to the hooks.
     */
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
        new InterceptionMethodBuilder(CLIENT_CLASS, "execute_cql3_query",
        "(Ljava/nio/ByteBuffer;Lorg/apache/cassandra/thrift/Compression;Lorg/apache/cassandra/thrift/ConsistencyLevel;)Lorg/apache/cassandra/thrift/CqlResult;",
        24832).withArgumentIndices(0).withName("execute_0"),
        new InterceptionMethodBuilder(CLIENT_CLASS, "execute_cql_query",
        "(Ljava/nio/ByteBuffer;Lorg/apache/cassandra/thrift/Compression;)Lorg/apache/cassandra/thrift/CqlResult;",
        24832).withArgumentIndices(0).withName("execute_1")
        };
    }

    /**
     * Starts a payload named by the statement with its literals masked, so that statements that
     * differ only in values add up. Only the outermost execute of a thread records.
     */
    public void enterExecute(int code, Class clazz, Object instance, Object param) {
        if (!contextImpl.isRecording()) return;
        PayloadHolder holder = (PayloadHolder) recordingHolder.get();
        if (!holder.enter()) return;
        String query = param instanceof ByteBuffer
                ? StandardCharsets.UTF_8.decode(((ByteBuffer) param).duplicate()).toString() : String.valueOf(param);
        String masked = query.trim().replaceAll("'(?:[^']|'')*'|\\b\\d+(?:\\.\\d+)?\\b", "?");
        MethodCallPayload payload = new MethodCallPayload(contextImpl, code, masked);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
        holder.payload = payload;
    }

    public void exitExecute(int code, Class clazz, Object instance) {
        // currentPayload also leaves the nesting level that enterExecute entered.
        MethodCallPayload payload = (MethodCallPayload) recordingHolder.currentPayload();
        if (!contextImpl.isRecording()) return;
        if (payload == null) return;
        recordPayloadEvent(payload, payload.getMethodIndex(), payload.takeName());
    }
}
