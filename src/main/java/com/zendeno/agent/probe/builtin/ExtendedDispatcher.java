package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.PayloadHolder;
import com.zendeno.agent.probe.context.PayloadThreadLocal;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.agent.util.reflect.MethodAccessor;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The HBase probe (id -37): table operations of the client.
 */
public class ExtendedDispatcher extends AbstractCallProbe {
    private static final String TABLE_CLASS = "org.apache.hadoop.hbase.client.HTable";

    /**
     * The operation code of the hooks without one: batches of mixed operations.
     */
    private static final int BATCH = 7;

    /**
     * Static so that OperationPayload can prefix payload names with the name of the operation;
     * each new probe overwrites it.
     */
    static MetaDataImpl operationNameProvider;

    private PayloadThreadLocal recordingHolder = new PayloadThreadLocal();
    private MethodAccessor nameAccessor;

    public ExtendedDispatcher() {
        operationNameProvider = metaData;
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl md = (MetaDataImpl) ProbeMetaData.create("HBase").payload(true).events(true).telemetry(true);
        // Each name's array position is the operation code of the hooks.
        md.customTypeNames(new String[] {"Get", "Put", "Delete", "Scan", "Increment", "Append", "Check and mutate", "Batch"});
        md.formatPayloadOperation(true);
        int[] all = {0, 1, 2, 3, 4, 5, 6, 7};
        md.addCountTelemetry("Executed Operations", all, "eo", true);
        md.addAverageDurationTelemetry("Average Operation Execution Time", all, "at", true);
        return md;
    }

    /**
     * Each table method gets an enter hook and an exit hook of its own name; the exit hook also
     * runs when the method throws.
     */
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        List<InterceptionMethod> list = new ArrayList<InterceptionMethod>();
        String c = "Lorg/apache/hadoop/hbase/client/";
        intercept(list, "get", "(" + c + "Get;)" + c + "Result;", "enterDepth0Full", "exitDepth0Full", 0);
        intercept(list, "put", "(" + c + "Put;)V", "enterDepth1Full", "exitDepth1Full", 0);
        intercept(list, "delete", "(" + c + "Delete;)V", "enterDepth2Full", "exitDepth2Full", 0);
        intercept(list, "getScanner", "(" + c + "Scan;)" + c + "ResultScanner;", "enterDepth3Full", "exitDepth3Full", 0);
        intercept(list, "increment", "(" + c + "Increment;)" + c + "Result;", "enterDepth4Full", "exitDepth4Full", 0);
        intercept(list, "append", "(" + c + "Append;)" + c + "Result;", "enterDepth5", "exitDepth5", 0);
        intercept(list, "checkAndPut", "([B[B[B[B" + c + "Put;)Z", "enterDepth6", "exitDepth6", 4);
        intercept(list, "get", "(Ljava/util/List;)[" + c + "Result;", "enterDepth0WithList", "exitDepth0List", 0);
        intercept(list, "put", "(Ljava/util/List;)V", "enterDepth1WithList", "exitDepth1", 0);
        intercept(list, "delete", "(Ljava/util/List;)V", "enterDepth2WithList", "exitDepth2", 0);
        intercept(list, "exists", "(" + c + "Get;)Z", "enterDepth0", "exitDepth0");
        intercept(list, "getScanner", "([B)" + c + "ResultScanner;", "enterDepth3", "exitDepth3Simple");
        intercept(list, "batch", "(Ljava/util/List;)[Ljava/lang/Object;", "enterRoot", "exitRoot");
        return list.toArray(new InterceptionMethod[0]);
    }

    private static void intercept(List<InterceptionMethod> list, String method, String descriptor, String enter, String exit,
            int... arguments) {
        list.add(new InterceptionMethodBuilder(TABLE_CLASS, method, descriptor, 0x1800).withName(enter).withArgumentIndices(arguments));
        list.add(new InterceptionMethodBuilder(TABLE_CLASS, method, descriptor, 0x4400).withName(exit).withArgumentIndices());
    }

    public void enterDepth(int operation, Class clazz, Object table) {
        start(operation, table, "");
    }

    public void enterDepthWithList(int operation, Class clazz, Object table, List operations) {
        StringBuilder rows = new StringBuilder();
        for (Object o : operations) {
            rows.append(rows.length() == 0 ? "" : ", ").append(rowOf(o));
        }
        start(operation, table, rows.toString());
    }

    /**
     * The first object is the operation of one row; the second is not used.
     */
    public void enterDepthFull(int operation, Class clazz, Object table, Object rowOperation, Object other) {
        start(operation, table, rowOf(rowOperation));
    }

    public void enterRoot(Class clazz, Object table) {
        start(BATCH, table, "");
    }

    public void enterStringArgs(Class clazz, Object table, String text, Object first, Object second) {
        start(BATCH, table, text);
    }

    public void exitDepth(int operation, Class clazz, Object table) {
        finish();
    }

    public void exitDepthSimple(int operation, Class clazz, Object table) {
        finish();
    }

    public void exitDepthFull(int operation, Class clazz, Object table) {
        finish();
    }

    public void exitRoot(Class clazz, Object table) {
        finish();
    }

    public void exitRootSimple(Class clazz, Object table) {
        finish();
    }

    public void exitFlat(Class clazz, Object table) {
        finish();
    }

    public void exitNoDepth(Class clazz, Object table) {
        finish();
    }

    /**
     * An exit with the method's result, which is not recorded.
     */
    public void enterWithObject(Object result, Class clazz, Object table) {
        finish();
    }

    /**
     * Starts a payload named by the operation and the table; the rows go into the event only.
     * Only the outermost operation of a thread records.
     */
    private void start(int operation, Object table, String rows) {
        if (!contextImpl.isRecording()) return;
        PayloadHolder holder = (PayloadHolder) recordingHolder.get();
        if (!holder.enter()) return;
        String name = "[<unknown>]";
        if (table != null) {
            if (nameAccessor == null) {
                nameAccessor = FieldLookup.findMethod(table.getClass(), "getName", new Class[0]);
            }
            name = "[" + nameAccessor.invoke(table) + "]";
        }
        OperationPayload payload = new OperationPayload(contextImpl, operation, name, name + " " + rows);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
        holder.payload = payload;
    }

    private void finish() {
        // currentPayload also leaves the nesting level that start entered.
        OperationPayload payload = (OperationPayload) recordingHolder.currentPayload();
        if (!contextImpl.isRecording()) return;
        if (payload == null) return;
        recordPayloadEvent(payload, payload.getOperationId(), payload.takeText());
    }

    /**
     * The row key of a Get, Put, Delete, Increment or Append as text; other objects give "".
     */
    private String rowOf(Object rowOperation) {
        if (rowOperation == null) return "";
        Object row = FieldLookup.findMethod(rowOperation.getClass(), "getRow", new Class[0]).invoke(rowOperation);
        return row instanceof byte[] ? new String((byte[]) row, StandardCharsets.UTF_8) : "";
    }
}
