package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Intercepts OpenJPA and reports into the shared JpaProbe. The OpenJPA methods below are
 * resolved by the lookup actions, through the class loader of the intercepted object.
 */
public class OpenJpaReflection extends JpaProbeComponent {
    static final String STATEMENT_MANAGER = "org/apache/openjpa/jdbc/kernel/PreparedStatementManagerImpl";
    static final String BATCHING_MANAGER = "org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl";
    static final String FIELD_MAPPING = "org/apache/openjpa/jdbc/meta/FieldMapping";
    static final String FIELD_WRITE = "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V";

    volatile Method associationTypeMethod;
    volatile Method languageMethod;
    volatile Method managedInstanceMethod;
    volatile Method primaryKeyMethod;
    volatile Method actionMethod;

    public OpenJpaReflection(JpaProbe jpaProbe) {
        super(jpaProbe);
    }

    /**
     * A flushed row is the operation of the entity whose state manager is its primary key; rows
     * queued for a batch run with it; the writes of a to-many field are collection operations;
     * finds and queries are timed operations.
     */
    @Override
    public void interceptionEnter(InterceptorContext context, Object target, Class origin, String className,
                                  String methodName, String methodDesc, Object[] parameters) throws Throwable {
        if (!context.isRecording()) {
            return;
        }
        ProbeContext2 probeContext = (ProbeContext2) context;
        if (methodName.equals("flush")) {
            if (actionMethod == null) {
                AccessController.doPrivileged(new RowMethodAction(this, parameters[0]));
            }
            Object entity = managedInstance(primaryKeyMethod.invoke(parameters[0]));
            if (entity != null) {
                int action = ((Integer) actionMethod.invoke(parameters[0])).intValue();
                // Without the enhancer, OpenJPA manages instances of a subclass of the entity class.
                Class type = entity.getClass().getName().endsWith("$pcsubclass") ? entity.getClass().getSuperclass() : entity.getClass();
                startEntityOperation(probeContext, entity, type.getName(),
                        action == 1 ? JpaProbe.INSERT : action == 2 ? JpaProbe.REMOVE : JpaProbe.UPDATE);
            }
        }
        else if (methodName.equals("flushBatch")) {
            // The entities of the queued rows make one batch.
            Map entities = new IdentityHashMap();
            for (Object row : (List) call(target, "getBatchedRows")) {
                Map rowEntities = (Map) jpaProbe.getThreadState().entityOperations.remove(row);
                if (rowEntities != null) {
                    entities.putAll(rowEntities);
                }
            }
            jpaProbe.getThreadState().entityOperations.put(target, entities);
            beginBatch(target);
        }
        else if (methodName.equals("flushAndUpdate")) {
            // A queued row that runs alone.
            if (jpaProbe.getThreadState().entityOperations.containsKey(parameters[0])) {
                beginBatch(parameters[0]);
            }
        }
        else if (className.endsWith("FieldMapping")) {
            if (isToMany(target)) {
                startCollectionOperation(probeContext, managedInstance(parameters[0]), String.valueOf(target),
                        methodName.equals("delete") ? JpaProbe.COLLECTION_REMOVE : JpaProbe.COLLECTION_UPDATE);
            }
        }
        else if (methodName.equals("find")) {
            startTimedOperation(probeContext, JpaProbe.GET, ((Class) parameters[0]).getName());
        }
        else if (!methodName.equals("batchOrExecuteRow")) {
            // A batched row is taken on exit.
            if (languageMethod == null) {
                AccessController.doPrivileged(new LanguageMethodAction(this, target));
            }
            String language = (String) languageMethod.invoke(target);
            int type = language.endsWith("JPQL") ? JpaProbe.QUERY : language.endsWith("SQL") ? JpaProbe.SQL_QUERY : JpaProbe.CRITERIA;
            startTimedOperation(probeContext, type, (String) call(target, "getQueryString"));
        }
    }

    @Override
    public void interceptionExit(InterceptorContext context, Object target, Class origin, String className,
                                 String methodName, String methodDesc, Object returnValue) throws Throwable {
        if (methodName.equals("batchOrExecuteRow")) {
            // A row that stays queued is the last one, the current operation's; a batch that its
            // statement closed has already run without it.
            List rows = (List) call(target, "getBatchedRows");
            Object row = rows.isEmpty() ? null : rows.get(rows.size() - 1);
            if (row != null && !jpaProbe.getThreadState().entityOperations.containsKey(row)) {
                jpaProbe.addToEntityMap(row, null);
            }
        }
        end(context, target, className, methodName, false);
    }

    @Override
    public void interceptionExceptionExit(InterceptorContext context, Object target, Class origin, String className,
                                          String methodName, String methodDesc, Throwable throwable) throws Throwable {
        end(context, target, className, methodName, true);
    }

    private void end(InterceptorContext context, Object target, String className, String methodName, boolean failed) throws Exception {
        if (methodName.equals("flush")) {
            if (failed) {
                jpaProbe.clearCurrentOperation();
            } else {
                jpaProbe.endCurrentOperation(context);
            }
        }
        else if (methodName.equals("flushBatch") || methodName.equals("flushAndUpdate")) {
            if (jpaProbe.getThreadState().batch.active) {
                endBatch(context, failed);
            }
        }
        else if (className.endsWith("FieldMapping")) {
            if (isToMany(target)) {
                endCollectionOperation(context, failed);
            }
        }
        else if (!methodName.equals("batchOrExecuteRow")) {
            endTimedOperation(context, failed);
        }
    }

    /**
     * The entity of a state manager; null for a row without one.
     */
    private Object managedInstance(Object stateManager) throws Exception {
        if (stateManager == null) {
            return null;
        }
        if (managedInstanceMethod == null) {
            AccessController.doPrivileged(new ManagedInstanceMethodAction(this, stateManager));
        }
        return managedInstanceMethod.invoke(stateManager);
    }

    /**
     * One-to-many (2) and many-to-many (4) fields hold collections.
     */
    private boolean isToMany(Object fieldMapping) throws Exception {
        if (associationTypeMethod == null) {
            AccessController.doPrivileged(new AssociationTypeMethodAction(this, fieldMapping));
        }
        int type = ((Integer) associationTypeMethod.invoke(fieldMapping)).intValue();
        return type == 2 || type == 4;
    }

    /**
     * OpenJPA 2.1: rows flushed by the statement managers, the find methods of the entity manager,
     * and the executions of its queries.
     */
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
            new InterceptionMethod(STATEMENT_MANAGER, "flush", "(Lorg/apache/openjpa/jdbc/sql/RowImpl;)V"),
            new InterceptionMethod(BATCHING_MANAGER, "batchOrExecuteRow", "(Lorg/apache/openjpa/jdbc/sql/RowImpl;)V"),
            new InterceptionMethod(BATCHING_MANAGER, "flushBatch", "()V"),
            new InterceptionMethod(STATEMENT_MANAGER, "flushAndUpdate", "(Lorg/apache/openjpa/jdbc/sql/RowImpl;)V"),
            new InterceptionMethod(FIELD_MAPPING, "insert", FIELD_WRITE),
            new InterceptionMethod(FIELD_MAPPING, "update", FIELD_WRITE),
            new InterceptionMethod(FIELD_MAPPING, "delete", FIELD_WRITE),
            new InterceptionMethod("org/apache/openjpa/persistence/EntityManagerImpl", "find", "*"),
            new InterceptionMethod("org/apache/openjpa/persistence/QueryImpl", "execute", "()Ljava/lang/Object;"),
            new InterceptionMethod("org/apache/openjpa/persistence/QueryImpl", "executeUpdate", "()I")
        };
    }
}
