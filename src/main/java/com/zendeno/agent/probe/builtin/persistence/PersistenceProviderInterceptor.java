/*
 * Turns EclipseLink calls into JpaProbe operations. On entry the method name picks the kind of
 * operation to start, and both exit hooks go through end, which closes the same kind, with failed
 * set on the exceptional exit. A query execution becomes an entity operation when it is a modify
 * query with an object, and otherwise a timed query operation if isTimed accepts it. A collection
 * mapping's writeChanges becomes a collection update, and a batch writer's
 * executeBatchedStatements opens a batch only when it holds statements. The reflective members are
 * cached in volatile fields and filled on first use by privileged lookup actions.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.Collection;

/**
 * Intercepts EclipseLink and reports into the shared JpaProbe. The EclipseLink members below are
 * resolved by the lookup actions, through the class loader of the intercepted object.
 */
public class PersistenceProviderInterceptor extends JpaProbeComponent {
    /**
     * Internal class names in slash form, used by getInterceptionMethods for the two batch
     * writers.
     */
    static final String PARAMETERIZED_BATCH = "org/eclipse/persistence/internal/databaseaccess/ParameterizedSQLBatchWritingMechanism";
    static final String DYNAMIC_BATCH = "org/eclipse/persistence/internal/databaseaccess/DynamicSQLBatchWritingMechanism";

    /**
     * Cached reflective members, null until their lookup action runs; volatile so a value set by
     * one thread is seen by the others.
     */
    volatile Method attributeNameMethod;
    volatile Class modifyQueryClass;
    volatile Method getObjectMethod;
    volatile Field parametersField;
    volatile Field sqlStringsField;

    public PersistenceProviderInterceptor(JpaProbe jpaProbe) {
        super(jpaProbe);
    }

    /**
     * A modify query of an object is that entity's operation; the calls appended to a batch
     * writer run with it; the write of a collection mapping is a collection operation; the other
     * queries are timed operations.
     */
    @Override
    public void interceptionEnter(InterceptorContext context, Object target, Class origin, String className,
                                  String methodName, String methodDesc, Object[] parameters) throws Throwable {
        // When not recording, entry starts nothing, but the exit hooks still reach end, which
        // closes a batch only when the thread's batch is active.
        if (!context.isRecording()) {
            return;
        }
        ProbeContext2 probeContext = (ProbeContext2) context;
        if (methodName.equals("executeBatchedStatements")) {
            // Only a writer holding statements opens a batch, so for an empty writer end finds no
            // active batch to close.
            if (!batchedStatements(target).isEmpty()) {
                beginBatch(target);
            }
        }
        else if (methodName.equals("writeChanges")) {
            // The first writeChanges resolves the mapping members through the target's class
            // loader. Concurrent first calls may each run the lookup.
            if (attributeNameMethod == null) {
                AccessController.doPrivileged(new EclipseMappingLookup(this, target));
            }
            // By the intercepted descriptor, parameters[1] is the WriteObjectQuery, and its
            // modified object owns the collection.
            Object owner = modifiedObject(parameters[1]);
            // The name is the owner class plus the attribute, e.g. com.example.Order.items for an
            // attribute named items.
            startCollectionOperation(probeContext, owner, owner.getClass().getName() + "." + attributeNameMethod.invoke(target),
                    JpaProbe.COLLECTION_UPDATE);
        }
        else if (methodName.equals("execute")) {
            Object entity = modifiedObject(target);
            if (entity != null) {
                // The suffix of the query class picks the kind: ...InsertObjectQuery gives INSERT,
                // ...DeleteObjectQuery gives REMOVE, and any other modify query gives UPDATE.
                String name = target.getClass().getName();
                startEntityOperation(probeContext, entity, entity.getClass().getName(),
                        name.endsWith("InsertObjectQuery") ? JpaProbe.INSERT : name.endsWith("DeleteObjectQuery") ? JpaProbe.REMOVE : JpaProbe.UPDATE);
            }
            else if (isTimed(target)) {
                // JPQL text is checked first, so a ReadObjectQuery built from JPQL is reported as
                // QUERY, not GET.
                String jpql = (String) call(target, "getJPQLString");
                if (jpql != null) {
                    startTimedOperation(probeContext, JpaProbe.QUERY, jpql);
                }
                else if (target.getClass().getName().endsWith("ReadObjectQuery")) {
                    // A GET is named by the reference class, e.g. com.example.Order.
                    startTimedOperation(probeContext, JpaProbe.GET, ((Class) call(target, "getReferenceClass")).getName());
                }
                else if (((Boolean) call(target, "isSQLCallQuery")).booleanValue()) {
                    startTimedOperation(probeContext, JpaProbe.SQL_QUERY, (String) call(target, "getSQLString"));
                }
                else {
                    // Fallback: the query is named by its toString.
                    startTimedOperation(probeContext, JpaProbe.CRITERIA, String.valueOf(target));
                }
            }
        }
    }

    /**
     * Queries of the application: those from JPQL, loads of an object, and the unnamed reads
     * (native and criteria queries); not the schema statements, existence checks or collection
     * loads.
     */
    private static boolean isTimed(Object query) throws Exception {
        // Because && binds tighter than ||, a query counts when it has JPQL, or is exactly
        // ReadObjectQuery, or its simple name contains Read and getName is null. For example, an
        // unnamed ReadAllQuery counts, and the same query with a name does not.
        String name = query.getClass().getSimpleName();
        return call(query, "getJPQLString") != null || name.equals("ReadObjectQuery")
                || name.contains("Read") && call(query, "getName") == null;
    }

    @Override
    public void interceptionExit(InterceptorContext context, Object target, Class origin, String className,
                                 String methodName, String methodDesc, Object returnValue) throws Throwable {
        if (methodName.equals("appendCall")) {
            // After the append: a batch that a new statement closes has already run without it.
            jpaProbe.addToEntityMap(target, null);
        }
        else {
            // Every other method ends through end with failed false; the exceptional exit passes
            // true.
            end(context, target, methodName, false);
        }
    }

    @Override
    public void interceptionExceptionExit(InterceptorContext context, Object target, Class origin, String className,
                                          String methodName, String methodDesc, Throwable throwable) throws Throwable {
        // appendCall starts nothing on entry, so a failed append has nothing to end.
        if (!methodName.equals("appendCall")) {
            end(context, target, methodName, true);
        }
    }

    private void end(InterceptorContext context, Object target, String methodName, boolean failed) throws Exception {
        if (methodName.equals("executeBatchedStatements")) {
            // Ends a batch only if entry opened one, which it skips for an empty writer or when
            // not recording.
            if (jpaProbe.getThreadState().batch.active) {
                endBatch(context, failed);
            }
        }
        else if (methodName.equals("writeChanges")) {
            endCollectionOperation(context, failed);
        }
        else if (modifiedObject(target) == null) {
            if (isTimed(target)) {
                endTimedOperation(context, failed);
            }
        }
        else if (failed) {
            // A failed entity operation is cleared instead of ended.
            jpaProbe.clearCurrentOperation();
        }
        else {
            jpaProbe.endCurrentOperation(context);
        }
    }

    /**
     * The object of a modify query; null for other queries.
     */
    private Object modifiedObject(Object query) throws Exception {
        // The lookup runs through the class loader of the first query seen, and its result serves
        // all later queries.
        if (modifyQueryClass == null) {
            AccessController.doPrivileged(new EclipseQueryLookup(this, query));
        }
        // Any query that is not a modify query, such as a read, gives null, which callers take as
        // no entity operation.
        return modifyQueryClass.isInstance(query) ? getObjectMethod.invoke(query) : null;
    }

    /**
     * The parameter rows of a parameterized batch writer, or the statements of a dynamic one.
     */
    private Collection batchedStatements(Object writer) throws Exception {
        // Any writer not named ...ParameterizedSQLBatchWritingMechanism is handled as a dynamic
        // one. The field for each kind is resolved from the class of the first writer of that
        // kind.
        if (writer.getClass().getName().endsWith("ParameterizedSQLBatchWritingMechanism")) {
            if (parametersField == null) {
                AccessController.doPrivileged(new ParametersFieldLookup(this, writer.getClass()));
            }
            return (Collection) parametersField.get(writer);
        }
        if (sqlStringsField == null) {
            AccessController.doPrivileged(new SqlStringsFieldLookup(this, writer.getClass()));
        }
        return (Collection) sqlStringsField.get(writer);
    }

    /**
     * EclipseLink 2.x: the execution of every query, the batch writers and the change writes of
     * collection mappings.
     */
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        // JVM type descriptor of the session parameter, shared by the signatures below.
        String session = "Lorg/eclipse/persistence/internal/sessions/AbstractSession;";
        return new InterceptionMethod[] {
            new InterceptionMethod("org/eclipse/persistence/queries/DatabaseQuery", "execute",
                    "(" + session + "Lorg/eclipse/persistence/internal/sessions/AbstractRecord;)Ljava/lang/Object;"),
            new InterceptionMethod("org/eclipse/persistence/mappings/CollectionMapping", "writeChanges",
                    "(Lorg/eclipse/persistence/internal/sessions/ObjectChangeSet;Lorg/eclipse/persistence/queries/WriteObjectQuery;)V"),
            new InterceptionMethod(PARAMETERIZED_BATCH, "appendCall", "(" + session + "Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V"),
            new InterceptionMethod(PARAMETERIZED_BATCH, "executeBatchedStatements", "(" + session + ")V"),
            new InterceptionMethod(DYNAMIC_BATCH, "appendCall", "(" + session + "Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V"),
            new InterceptionMethod(DYNAMIC_BATCH, "executeBatchedStatements", "(" + session + ")V")
        };
    }
}
