package com.zendeno.agent.probe.builtin;

import com.google.common.collect.MapMaker;
import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.builtin.persistence.JpaProbe;
import com.zendeno.agent.probe.context.PayloadHolder;
import com.zendeno.agent.probe.context.PayloadThreadLocal;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The JDBC probe (id -1): statements executed through JDBC drivers. It is created with the
 * persistence probe, whose operations the statements run in.
 */
public class SqlStatementProbe extends AbstractCallProbe {
    /**
     * Operation type codes, each the index of its name in customTypeNames.
     */
    static final int STATEMENT = 0;
    static final int PREPARED_STATEMENT = 1;
    static final int BATCH = 2;
    static final int CONNECTION = 3;

    private static final int ENTER_ONLY = 0x1800;
    private static final int EXIT_ONLY = 0x1400;

    static MetaDataImpl sharedMetaData;

    private final JpaProbe jpaProbe;
    private final PayloadThreadLocal recordingHolder = new PayloadThreadLocal();
    /**
     * How deep each thread is in opening a connection: a data source may open it through a driver.
     */
    private final ThreadLocal<int[]> connecting = ThreadLocal.withInitial(() -> new int[1]);
    /**
     * The SQL, parameters and batch of each statement, keyed weakly by the statement.
     */
    private final Map<Object, StatementState> statements = new MapMaker().weakKeys().makeMap();

    public SqlStatementProbe(JpaProbe jpaProbe) {
        this.jpaProbe = jpaProbe;
        sharedMetaData = metaData;
    }

    static class StatementState {
        String sql;
        final Map<Integer, String> parameters = new TreeMap<Integer, String>();
        final List<String> batch = new ArrayList<String>();
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl md = (MetaDataImpl) ProbeMetaData.create("JDBC").payload(true).events(true).telemetry(false);
        md.customTypeNames(new String[] {"Statement", "Prepared statement", "Batch", "Connection"});
        md.formatPayloadOperation(true);
        return md;
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        List<InterceptionMethod> methods = new ArrayList<InterceptionMethod>();
        String statement = "java/sql/Statement";
        String prepared = "java/sql/PreparedStatement";
        String[] sqlTails = {")", "I)", "[I)", "[Ljava/lang/String;)"};
        for (String tail : sqlTails) {
            methods.add(hook(statement, "execute", "(Ljava/lang/String;" + tail + "Z", 0, "execute"));
            methods.add(hook(statement, "executeUpdate", "(Ljava/lang/String;" + tail + "I", 0, "execute"));
            methods.add(hook(statement, "executeLargeUpdate", "(Ljava/lang/String;" + tail + "J", 0, "execute"));
        }
        methods.add(hook(statement, "executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;", 0, "execute"));
        methods.add(hook(prepared, "execute", "()Z", 0, "execPrep"));
        methods.add(hook(prepared, "executeUpdate", "()I", 0, "execPrep"));
        methods.add(hook(prepared, "executeLargeUpdate", "()J", 0, "execPrep"));
        methods.add(hook(prepared, "executeQuery", "()Ljava/sql/ResultSet;", 0, "execPrep"));
        methods.add(hook(statement, "executeBatch", "()[I", 0, "execBatch"));
        methods.add(hook(statement, "executeLargeBatch", "()[J", 0, "execBatch"));
        methods.add(hook(statement, "addBatch", "(Ljava/lang/String;)V", ENTER_ONLY, "addBatch"));
        methods.add(hook(prepared, "addBatch", "()V", ENTER_ONLY, "addBatchPrep"));
        methods.add(hook(statement, "clearBatch", "()V", ENTER_ONLY, "clearBatch"));
        methods.add(hook(statement, "close", "()V", ENTER_ONLY, "close"));
        methods.add(hook("java/sql/Connection", "prepareStatement", "*", EXIT_ONLY, "prepare"));
        methods.add(hook("java/sql/Connection", "prepareCall", "*", EXIT_ONLY, "prepare"));
        // H2 prepares its own queries (those of its database metadata) here.
        methods.add(hook("java/sql/Connection", "prepareAutoCloseStatement", "*", EXIT_ONLY, "prepare"));
        methods.add(hook("java/sql/Driver", "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", 0x4000, "connect"));
        methods.add(hook("javax/sql/DataSource", "getConnection", "()Ljava/sql/Connection;", 0x4000, "getConnection"));
        // Setters by the type of their value; the others pass it as an object or a stream.
        String[][] setters = {{"setBoolean", "Z", "setBoolean"}, {"setByte", "B", "setByte"}, {"setShort", "S", "setShort"},
            {"setInt", "I", "setInt"}, {"setLong", "J", "setLong"}, {"setFloat", "F", "setFloat"}, {"setDouble", "D", "setDouble"},
            {"setNull", "I", "setNull"}, {"setNull", "ILjava/lang/String;", "setNull"},
            {"setString", "Ljava/lang/String;", "setObject"}, {"setBigDecimal", "Ljava/math/BigDecimal;", "setObject"},
            {"setDate", "Ljava/sql/Date;", "setObject"}, {"setTime", "Ljava/sql/Time;", "setObject"},
            {"setTimestamp", "Ljava/sql/Timestamp;", "setObject"}, {"setBytes", "[B", "setObject"},
            {"setObject", "Ljava/lang/Object;", "setObject"}, {"setObject", "Ljava/lang/Object;I", "setObject"},
            {"setAsciiStream", "Ljava/io/InputStream;I", "setStream"}, {"setBinaryStream", "Ljava/io/InputStream;I", "setStream"},
            {"setCharacterStream", "Ljava/io/Reader;I", "setStream"}, {"setBlob", "Ljava/sql/Blob;", "setStream"},
            {"setClob", "Ljava/sql/Clob;", "setStream"}};
        for (String[] setter : setters) {
            methods.add(hook(prepared, setter[0], "(I" + setter[1] + ")V", ENTER_ONLY, setter[2]));
        }
        return methods.toArray(new InterceptionMethod[0]);
    }

    private static InterceptionMethod hook(String className, String method, String descriptor, int flags, String name) {
        return new InterceptionMethodBuilder(className, method, descriptor, flags).withName(name);
    }

    public void enterExecute(Class clazz, Object statement, String sql) {
        startStatement(STATEMENT, sql, sql);
    }

    public void exitExecute(Class clazz, Object statement) {
        finishStatement(null);
    }

    public void exceptionExecute(Throwable throwable, Class clazz, Object statement) {
        finishStatement(throwable);
    }

    /**
     * The SQL of a prepared statement is kept from its creation until it is closed.
     */
    public void exitPrepare(Object result, Class clazz, Object connection, String sql) {
        if (result != null) {
            state(result).sql = sql;
        }
    }

    public void enterExecPrep(Class clazz, Object statement) {
        StatementState state = state(statement);
        startStatement(PREPARED_STATEMENT, state.sql, state.parameters.isEmpty() ? state.sql : state.sql + " " + state.parameters);
    }

    public void exitExecPrep(Class clazz, Object statement) {
        finishStatement(null);
    }

    public void exceptionExecPrep(Throwable throwable, Class clazz, Object statement) {
        finishStatement(throwable);
    }

    public void enterAddBatch(Class clazz, Object statement, String sql) {
        state(statement).batch.add(sql);
    }

    /**
     * A prepared statement adds its SQL with the parameters set so far.
     */
    public void enterAddBatchPrep(Class clazz, Object statement) {
        StatementState state = state(statement);
        state.batch.add(state.parameters.isEmpty() ? state.sql : state.sql + " " + state.parameters);
    }

    public void enterClearBatch(Class clazz, Object statement) {
        state(statement).batch.clear();
    }

    /**
     * The payload names the distinct statements of the batch; executing a batch empties it.
     */
    public void enterExecBatch(Class clazz, Object statement) {
        StatementState state = state(statement);
        String sql = state.sql;
        if (sql == null) {
            sql = String.join("; ", new LinkedHashSet<String>(state.batch));
        }
        startStatement(BATCH, sql, sql + " (" + state.batch.size() + " entries)");
        state.batch.clear();
    }

    public void exitExecBatch(Class clazz, Object statement) {
        finishStatement(null);
    }

    public void exceptionExecBatch(Throwable throwable, Class clazz, Object statement) {
        finishStatement(throwable);
    }

    public void enterClose(Class clazz, Object statement) {
        statements.remove(statement);
    }

    public void enterSetNull(Class clazz, Object statement, int num) {
        setParameter(statement, num, "null");
    }

    public void enterSetBoolean(Class clazz, Object statement, int num, boolean value) {
        setParameter(statement, num, String.valueOf(value));
    }

    public void enterSetByte(Class clazz, Object statement, int num, byte value) {
        setParameter(statement, num, String.valueOf(value));
    }

    public void enterSetShort(Class clazz, Object statement, int num, short value) {
        setParameter(statement, num, String.valueOf(value));
    }

    public void enterSetInt(Class clazz, Object statement, int num, int value) {
        setParameter(statement, num, String.valueOf(value));
    }

    public void enterSetLong(Class clazz, Object statement, int num, long value) {
        setParameter(statement, num, String.valueOf(value));
    }

    public void enterSetFloat(Class clazz, Object statement, int num, float value) {
        setParameter(statement, num, String.valueOf(value));
    }

    public void enterSetDouble(Class clazz, Object statement, int num, double value) {
        setParameter(statement, num, String.valueOf(value));
    }

    /**
     * Strings are quoted, so an empty string and null differ.
     */
    public void enterSetObject(Class clazz, Object statement, int num, Object value) {
        setParameter(statement, num, value instanceof String ? "'" + value + "'" : String.valueOf(value));
    }

    /**
     * Streams and large objects are not read; only their kind is kept.
     */
    public void enterSetStream(Class clazz, Object statement, int num, Object value) {
        setParameter(statement, num, value == null ? "null" : "<" + value.getClass().getSimpleName() + ">");
    }

    /**
     * The start of an open, by a driver or a data source.
     */
    public void enterConnect(Class clazz, Object driverOrDataSource) {
        connecting.get()[0]++;
    }

    public void exitConnect(Object connection, Class clazz, Object driver) throws Exception {
        recordConnection(connection);
    }

    public void exitGetConnection(Object connection, Class clazz, Object dataSource) throws Exception {
        recordConnection(connection);
    }

    /**
     * An event with the database URL of the connection that the outermost open of the thread
     * opened. The JDBC types are not visible from here, so they are reached through the
     * connection's class loader.
     */
    private void recordConnection(Object connection) throws Exception {
        if (--connecting.get()[0] > 0 || !contextImpl.isRecording() || connection == null) return;
        ClassLoader loader = connection.getClass().getClassLoader();
        Object metaData = Class.forName("java.sql.Connection", false, loader).getMethod("getMetaData").invoke(connection);
        Object url = Class.forName("java.sql.DatabaseMetaData", false, loader).getMethod("getURL").invoke(metaData);
        ProbeEvent event = (ProbeEvent) contextImpl.createCustomEvent(null, CONNECTION, null);
        event.setDescription(contextImpl, String.valueOf(url));
        contextImpl.addEvent(event);
    }

    private StatementState state(Object statement) {
        StatementState state = statements.get(statement);
        if (state == null) {
            statements.put(statement, state = new StatementState());
        }
        return state;
    }

    private void setParameter(Object statement, int num, String value) {
        state(statement).parameters.put(num, value);
    }

    /**
     * Only the outermost statement call of a thread is recorded: calls a driver makes into its own
     * statements while one runs are counted with it.
     */
    private void startStatement(int operationType, String sql, String detailText) {
        if (!contextImpl.isRecording()) return;
        PayloadHolder holder = (PayloadHolder) recordingHolder.get();
        if (!holder.enter()) return;
        SqlPayload payload = new SqlPayload(contextImpl, operationType, String.valueOf(sql), detailText);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
        holder.payload = payload;
    }

    /**
     * Records the payload and its event; a failed statement is recorded too, with its error in
     * the event. The payload also goes to the persistence operation it runs in.
     */
    private void finishStatement(Throwable throwable) {
        // currentPayload also leaves the nesting level that startStatement entered.
        SqlPayload payload = (SqlPayload) recordingHolder.currentPayload();
        if (!contextImpl.isRecording() || payload == null) return;
        payload.calculateTime(contextImpl);
        ProbeEvent event = (ProbeEvent) contextImpl.createCustomEvent(payload, payload.operationType, null);
        event.setDescription(contextImpl, throwable == null ? payload.detailText : payload.detailText + " failed: " + throwable.getClass().getName());
        contextImpl.addEvent(event);
        contextImpl.addPayloadInfo(payload);
        jpaProbe.recordPayload(payload, payload.operationType);
    }
}
