/*
 * Records MongoDB driver calls as timed payload and event entries and feeds two telemetry values.
 * Each intercepted call enters a per-thread PayloadHolder level through a record handler, which
 * builds a MongoOperationInfo with a name and a detail text and stores it as the holder's payload.
 * The matching finish handler takes that payload back, adds an event and payload info to the
 * context, and adds its time and count to shared atomic counters. fillTelemetryData drains those
 * counters on each call. Collection names, opcodes and query documents are read reflectively, and
 * each accessor is looked up once from the first object's class and then reused.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.probe.context.PayloadHolder;
import com.zendeno.agent.probe.context.PayloadThreadLocal;
import com.zendeno.agent.probe.context.ProbeState;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.reflect.FieldAccessor;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.agent.util.reflect.MethodAccessor;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;
import com.zendeno.api.agent.probe.Unit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MongoDbProbe extends AbstractCallProbe implements TelemetryProbe {

    /**
     * Event type ids; their values index the customTypeNames array in getMetaData, so 0 is "Query"
     * and 5 is "Other".
     */
    public static final int TYPE_QUERY = 0;
    public static final int TYPE_RETRIEVE = 1;
    public static final int TYPE_UPDATE = 2;
    public static final int TYPE_INSERT = 3;
    public static final int TYPE_DELETE = 4;
    public static final int TYPE_OTHER = 5;

    /**
     * Codes equal to the suffixes of the queryOp_0 to queryOp_3 interception names;
     * recordOperationByCode maps each one to an operation name and a type.
     */
    private static final int OPCODE_QUERY = 0;
    private static final int OPCODE_UPDATE = 1;
    private static final int OPCODE_REMOVE = 2;
    private static final int OPCODE_COUNT = 3;

    /**
     * Set from the inherited metaData by each constructor call, so MongoOperationInfo can look up
     * type names without a probe reference; a later probe instance overwrites it.
     */
    static MetaDataImpl sharedMetaData;

    /**
     * Per-thread nesting state: a record handler enters a level and stores its payload here, and
     * finishOperation takes it back, so record and finish calls must pair up on one thread.
     */
    private PayloadThreadLocal recordingHolder = new PayloadThreadLocal();
    /**
     * These reflective accessors are resolved lazily from the class of the first object that
     * reaches them and are reused for all later calls.
     */
    private MethodAccessor opCodeAccessor;

    private MethodAccessor queryAccessor;

    private MethodAccessor mapReduceQueryAccessor;
    private MethodAccessor valueAccessor;
    private MethodAccessor nameAccessor;
    private FieldAccessor keysAccessor;
    /**
     * Copied from MongoProbeSettings in setConfiguration; when true, the detail text keeps literal
     * values instead of the masked ones.
     */
    private boolean keepPrimitiveData;

    /**
     * Shared by all threads; finishOperation adds to both, and fillTelemetryData reads and zeroes
     * them.
     */
    private AtomicInteger operationCount = new AtomicInteger();
    private AtomicInteger totalExecutionTime = new AtomicInteger();

    public MongoDbProbe() {
        sharedMetaData = metaData;
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl md = (MetaDataImpl) ProbeMetaData.create("MongoDB").payload(true).events(true).telemetry(true).controlObjectView(false);
        // Names are indexed by the TYPE_ constants, 0 through 5.
        md.customTypeNames(new String[] {"Query", "Retrieve data", "Update", "Insert", "Delete", "Other"});
        // The telemetry order here matches fillTelemetryData: index 0 is the operation count,
        // index 1 the average time.
        md.addCustomTelemetry("Executed Operations", Unit.PLAIN, 1, "eo", true);
        md.addCustomTelemetry("Average Operation Execution Time", Unit.MICROSECONDS, 1, "at", true);
        return md;
    }

    @Override
    public void fillTelemetryData(ProbeContext context, int[] telemetries) {
        // getAndSet(0) reads and resets in one step, so each call reports only what finished since
        // the previous call.
        int oc = operationCount.getAndSet(0);
        int at = totalExecutionTime.getAndSet(0);
        telemetries[0] = oc;
        // Guarding oc avoids dividing by zero; for example, 4 operations totalling 1000 give 250,
        // and any remainder is dropped.
        if (oc > 0) {
            telemetries[1] = at / oc;
        } else {
            telemetries[1] = 0;
        }
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {

        int flags = 24832;
        // One array shared by the single-argument entries, selecting argument 0.
        int[] parameterIndices = {0};
        // Each entry names the target class, method and JVM descriptor; go and findAndModify take
        // two arguments (0 and 1, 0 and 3), the others only the first.
        return new InterceptionMethod[] {
        new InterceptionMethodBuilder("com/mongodb/DBPort", "go",
        "(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;ZLcom/mongodb/DBDecoder;)Lcom/mongodb/Response;",
        flags).withArgumentIndices(0, 1).withName("go"),
        new InterceptionMethodBuilder("com.mongodb.DB", "command",
        "(Lcom/mongodb/DBObject;ILcom/mongodb/ReadPreference;Lcom/mongodb/DBEncoder;)Lcom/mongodb/CommandResult;",
        flags).withArgumentIndices(parameterIndices).withName("command"),
        new InterceptionMethodBuilder("com.mongodb.DBApiLayer$MyCollection", "__find",
        "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Ljava/util/Iterator;",
        flags).withArgumentIndices(parameterIndices).withName("queryOp_0"),
        new InterceptionMethodBuilder("com.mongodb.DBApiLayer$MyCollection", "update",
        "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
        flags).withArgumentIndices(parameterIndices).withName("queryOp_1"),
        new InterceptionMethodBuilder("com.mongodb.DBApiLayer$MyCollection", "remove",
        "(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
        flags).withArgumentIndices(parameterIndices).withName("queryOp_2"),
        new InterceptionMethodBuilder("com.mongodb.DBCollection", "getCount",
        "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;)J",
        flags).withArgumentIndices(parameterIndices).withName("queryOp_3"),
        new InterceptionMethodBuilder("com.mongodb.DBCollection", "findAndModify",
        "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZLcom/mongodb/DBObject;ZZ)Lcom/mongodb/DBObject;",
        flags).withArgumentIndices(0, 3).withName("findAndModify"),
        new InterceptionMethodBuilder("com.mongodb.DBCollection", "mapReduce",
        "(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;",
        flags).withArgumentIndices(parameterIndices).withName("mapReduce"),
        new InterceptionMethodBuilder("com.mongodb.DBCollection", "mapReduce",
        "(Lcom/mongodb/DBObject;)Lcom/mongodb/MapReduceOutput;",
        flags).withArgumentIndices(parameterIndices).withName("mapReduce"),
        new InterceptionMethodBuilder("com.mongodb.DBCollection", "group",
        "(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;",
        flags).withArgumentIndices(parameterIndices).withName("group"),
        new InterceptionMethodBuilder("com.mongodb.DBCollection", "group",
        "(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;",
        flags).withArgumentIndices(parameterIndices).withName("group"),
        new InterceptionMethodBuilder("com.mongodb.DBApiLayer$MyCollection", "insert",
        "(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
        flags).withArgumentIndices(parameterIndices).withName("insert")
        };
    }

    /**
     * Handles a wire message: the getOpCode and getQuery methods of req supply the type and the
     * query, and collection supplies the bracketed name. A query-typed message is named from that
     * prefix plus " other operations", other types by the prefix alone, and the query's text goes
     * only into the detail text.
     */
    public void recordOperation(Class clazz, Object that, Object req, Object collection) {
        if (!contextImpl.isRecording()) return;
        PayloadHolder holder = (PayloadHolder) recordingHolder.get();
        // When enter refuses, nothing is stored and no payload waits for the finish handler.
        if (!holder.enter()) return;
        // Messages without a collection are entered all the same, so that finishQuery leaves
        // their level and not that of the call around them.
        if (collection == null) return;
        if (opCodeAccessor == null) {
            opCodeAccessor = FieldLookup.findMethod(req.getClass(), "getOpCode", new Class[0]);
        }
        if (queryAccessor == null) {
            queryAccessor = FieldLookup.findMethod(req.getClass(), "getQuery", new Class[0]);
        }
        Object opCode = opCodeAccessor.invoke(req);
        Object query = queryAccessor.invoke(req);

        StringBuilder text = new StringBuilder();
        appendCollectionName(collection, text);
        int operationType = classifyOperation(opCode);
        String operation;
        if (operationType == TYPE_QUERY) {
            operation = text.toString() + " other operations";
        } else {
            operation = text.toString();
        }
        // A null query leaves the detail text equal to the bracketed prefix.
        if (query != null) {
            text.append(query);
        }
        String detailText = text.toString();
        MongoOperationInfo info = new MongoOperationInfo(contextImpl, operationType, operation, detailText);
        ProbeHandler.fillTimingAndId(contextImpl, info);
        // The payload waits in the holder until the matching finish handler reads it.
        holder.payload = info;
    }

    public void finishQuery(Class clazz, Object that) {
        finishOperation(that);
    }

    /**
     * Commands are recorded against the name "$cmd" with no operation; formatCommand treats that
     * as a system collection, so 0, 1 and -1 stay visible in the masked text.
     */
    public void recordCommand(Class clazz, Object that, Object command) {
        recordCommandOperation("$cmd", null, command, 0);
    }

    public void finishCommand(Class clazz, Object that) {
        finishOperation(that);
    }

    /**
     * Example: three documents into "orders" give the name "[orders] " and the detail "[orders] 3
     * objects"; a null list counts as 0.
     */
    public void recordInsert(Class clazz, Object collection, List objects) {
        if (!contextImpl.isRecording()) return;
        if (collection == null) return;
        PayloadHolder holder = (PayloadHolder) recordingHolder.get();
        if (!holder.enter()) return;
        StringBuilder text = new StringBuilder();
        appendCollectionName(collection, text);
        String op = text.toString();
        text.append(objects != null ? objects.size() : 0).append(" objects");
        MongoOperationInfo info = new MongoOperationInfo(contextImpl, TYPE_INSERT, op, text.toString());
        ProbeHandler.fillTimingAndId(contextImpl, info);
        holder.payload = info;
    }

    public void finishGroup(Class clazz, Object that) {
        finishOperation(that);
    }

    /**
     * Example: code 0 records "find" with type 0, code 2 records no name with type 4, and code 3
     * records "count" with type 0.
     */
    public void recordOperationByCode(int code, Class clazz, Object collectionObj, Object filterObj) {
        String command = commandName(code);
        int typeBits = typeBitFor(code);
        recordCommandOperation(collectionObj, command, filterObj, typeBits);
    }

    public void finishByCode(int code, Class clazz, Object that) {
        finishOperation(that);
    }

    public void recordFindAndModify(Class clazz, Object collection, Object query, boolean updateMode) {
        // updateMode selects 4, otherwise 2; the value becomes the operation type of the info.
        recordCommandOperation(collection, "findAndModify", query, updateMode ? 4 : 2);
    }

    public void finishFindAndModify(Class clazz, Object that) {
        finishOperation(that);
    }

    /**
     * The filter comes from the "query" entry of a Map command, otherwise from the command's
     * getQuery method; it is formatted under the name "mapReduce" with type 0.
     */
    public void recordMapReduce(Class clazz, Object collection, Object command) {
        Object filter;
        if (command instanceof Map) {
            Map map = (Map) command;
            filter = map.get("query");
        } else {
            if (mapReduceQueryAccessor == null) {
                mapReduceQueryAccessor = FieldLookup.findMethod(command.getClass(), "getQuery", new Class[0]);
            }
            filter = mapReduceQueryAccessor.invoke(command);
        }
        recordCommandOperation(collection, "mapReduce", filter, 0);
    }

    public void finishMapReduce(Class clazz, Object that) {
        finishOperation(that);
    }

    /**
     * Group keys come from the "key" entry of a Map command, otherwise from a field named keys;
     * they are formatted under "group" with type 0.
     */
    public void recordGroup(Class clazz, Object collection, Object command) {
        Object keys;
        if (command instanceof Map) {
            Map map = (Map) command;
            keys = map.get("key");
        } else {
            if (keysAccessor == null) {
                keysAccessor = FieldLookup.lookupField(command.getClass(), "keys");
            }
            keys = keysAccessor.get(command);
        }
        recordCommandOperation(collection, "group", keys, 0);
    }

    public void finishInsert(Class clazz, Object that) {
        finishOperation(that);
    }

    /**
     * Shared by every finish handler: turns the pending payload into an event whose description is
     * the detail text, then adds its time and count to the telemetry counters.
     */
    private void finishOperation(Object that) {
        // currentPayload also leaves the nesting level that the record handler entered.
        MongoOperationInfo info = (MongoOperationInfo) recordingHolder.currentPayload();
        // Checked after currentPayload, so the level is left even if recording stopped between
        // record and finish.
        if (!contextImpl.isRecording()) return;
        if (info == null) return;
        info.calculateTime(contextImpl);
        ProbeEvent event = (ProbeEvent) contextImpl.createCustomEvent(info, info.getOperationType(), null);
        // takeDetailText clears the text from the info once the event holds it.
        event.setDescription(contextImpl, info.takeDetailText());
        contextImpl.addEvent(event);
        contextImpl.addPayloadInfo(info);
        totalExecutionTime.addAndGet((int) info.getTime(4));
        operationCount.addAndGet(info.getCount());
    }

    // Operation name for the queryOp_N interceptions; null leaves the name out
    private String commandName(int code) {
        switch (code) {
            case OPCODE_QUERY:
                return "find";
            case OPCODE_REMOVE:
                return null;
            case OPCODE_UPDATE:
                return null;
            default:
                //noinspection ConstantConditions
                return OPCODE_COUNT == code ? "count" : null;
        }
    }

    /**
     * Maps remove to 4 and update to 2, which equal TYPE_DELETE and TYPE_UPDATE; count and unknown
     * codes get 0, the value of TYPE_QUERY.
     */
    private int typeBitFor(int code) {
        switch (code) {
            case OPCODE_REMOVE:
                return 4;
            case OPCODE_UPDATE:
                return 2;
            case OPCODE_COUNT:
            default:
                return 0;
        }
    }

    /**
     * Common record path: text, the masked form, becomes the operation name, so calls with Map
     * commands that differ only in values share one name. detailText is the same text, or the
     * unmasked form when keepPrimitiveData is set.
     */
    private void recordCommandOperation(Object collection, String operation, Object commandObj, int typeBits) {
        if (!contextImpl.isRecording()) return;
        if (collection == null) return;
        PayloadHolder holder = (PayloadHolder) recordingHolder.get();
        if (!holder.enter()) return;
        String text = formatCommand(collection, operation, commandObj, false);
        String detailText = text;
        if (keepPrimitiveData) {
            detailText = formatCommand(collection, operation, commandObj, true);
        }
        MongoOperationInfo info = new MongoOperationInfo(contextImpl, typeBits, text, detailText);
        ProbeHandler.fillTimingAndId(contextImpl, info);
        holder.payload = info;
    }

    /**
     * Builds "[name] operation document". Collections named "$cmd" or starting with "system." drop
     * the operation, which also lets appendDocument print 0, 1 and -1. Non-Map objects, and any
     * object when detailed, are printed by toString, with null shown as {}.
     */
    private String formatCommand(Object collection, String operation, Object commandObj, boolean detailed) {
        StringBuilder text = new StringBuilder();
        String collectionName = appendCollectionName(collection, text);
        boolean isSystem = collectionName != null && (collectionName.equals("$cmd") || collectionName.startsWith("system."));
        if (isSystem) {
            operation = null;
        }
        if (operation != null) {
            text.append(operation).append(" ");
        }
        if (detailed || !(commandObj instanceof Map)) {
            if (commandObj == null) {
                text.append("{}");
            } else {
                text.append(commandObj);
            }
        } else {
            appendDocument((Map) commandObj, operation, text);
        }
        return text.toString();
    }

    /**
     * Recurses into nested maps and masks every other value as ?. Example: find on users with
     * {age: 30, flags: {a: 1}} gives {age: ?, flags: {a: ?}}, while the same document with no
     * operation gives {age: ?, flags: {a: 1}}.
     */
    private void appendDocument(Map doc, String operation, StringBuilder text) {
        text.append("{");
        boolean first = true;
        for (Object o : doc.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (first) {
                first = false;
            } else {
                text.append(", ");
            }
            text.append(entry.getKey());
            text.append(": ");
            Object value = entry.getValue();
            if (value instanceof Map) {
                appendDocument((Map) value, operation, text);
            } else {
                if (operation == null && isSmallInteger(value)) {
                    text.append(value);
                } else {
                    text.append("?");
                }
            }
        }
        text.append("}");
    }

    /**
     * Only the Integer values 0, 1 and -1 qualify; a Long 1 does not.
     */
    private boolean isSmallInteger(Object value) {
        return value instanceof Integer && ((((Integer) value) == 0) || (((Integer) value) == 1) || (((Integer) value) == -1));
    }

    /**
     * Appends "[name] " and returns the name; a String collection is its own name, otherwise
     * getName is called. A null name is written as <unknown> but returned as null, so
     * formatCommand does not count it as a system collection.
     */
    private String appendCollectionName(Object collection, StringBuilder text) {
        String collectionName;
        text.append("[");
        if (collection instanceof String) {
            text.append(collection);
            collectionName = (String) collection;
        } else {
            if (nameAccessor == null) {
                nameAccessor = FieldLookup.findMethod(collection.getClass(), "getName", new Class[0]);
            }
            collectionName = (String) nameAccessor.invoke(collection);
            if (collectionName != null) {
                text.append(collectionName);
            } else {
                text.append("<unknown>");
            }
        }
        text.append("] ");
        return collectionName;
    }

    /**
     * Reads an Integer from the opcode's getValue method and maps five listed values to types; a
     * null opcode, a null value or any other value gives TYPE_OTHER.
     */
    private int classifyOperation(Object opCode) {
        if (opCode == null) return TYPE_OTHER;
        if (valueAccessor == null) {
            valueAccessor = FieldLookup.findMethod(opCode.getClass(), "getValue", new Class[0]);
        }
        Integer value = (Integer) valueAccessor.invoke(opCode);
        if (value == null) return TYPE_OTHER;
        switch (value) {
            case 2004:
                return TYPE_QUERY;
            case 2005:
                return TYPE_RETRIEVE;
            case 2001:
                return TYPE_UPDATE;
            case 2002:
                return TYPE_INSERT;
            case 2006:
                return TYPE_DELETE;
            default:
                return TYPE_OTHER;
        }
    }

    @Override
    public void setConfiguration(ProbeSettings settings, ProbeState state, boolean onStartup) {
        // The settings must be a MongoProbeSettings or the cast throws; the flag applies to
        // operations recorded after this call.
        super.setConfiguration(settings, state, onStartup);
        keepPrimitiveData = ((MongoProbeSettings) settings).getKeepPrimitiveData();
    }
}
