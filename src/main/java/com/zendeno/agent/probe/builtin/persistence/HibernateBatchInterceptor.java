/*
 * Hooks Hibernate internals (batch execution, the action queue, flush and save-or-update
 * listeners, entity loading, persistent collection changes and query execution) and routes each
 * interception either to batch bookkeeping in a JpaProbe or to the shared HibernateProbeBase
 * handling. addToBatch registers the batch's current statement in the entity map. performExecution
 * marks the thread's batch state active for the length of the call. Every other hooked method
 * reaches the superclass with its class name rewritten by toLegacyClassName. The begin, end and
 * abort recording callbacks act only while the thread's batch is active with recordAll set.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedActionException;

public class HibernateBatchInterceptor extends HibernateProbeBase {
	/**
	 * performExecutionMethodName is compared against methodName in all three interception
	 * callbacks, so the table entry and those checks share one constant.
	 */
	static final String batchingBatchClassName = "org/hibernate/engine/jdbc/batch/internal/BatchingBatch";
	static final String performExecutionMethodName = "performExecution";

	/**
	 * toLegacyClassName drops the trailing internal segment from this prefix, so
	 * collectionPackagePrefix plus PersistentBag maps to org/hibernate/collection/PersistentBag.
	 */
	static final String collectionPackagePrefix = "org/hibernate/collection/internal/";
	/**
	 * Each of these names is both hooked in the interception table and an exact-match key in
	 * toLegacyClassName, so changing one changes both what is intercepted and what name the
	 * superclass receives.
	 */
	static final String actionQueueClassName = "org/hibernate/engine/spi/ActionQueue";
	static final String statefulPersistenceContextClassName = "org/hibernate/engine/internal/StatefulPersistenceContext";
	static final String queryImplClassName = "org/hibernate/internal/QueryImpl";
	static final String criteriaImplClassName = "org/hibernate/internal/CriteriaImpl";
	static final String sqlQueryImplClassName = "org/hibernate/internal/SQLQueryImpl";
	static final String collectionFilterImplClassName = "org/hibernate/internal/CollectionFilterImpl";
	static final String sessionImplClassName = "org/hibernate/internal/SessionImpl";

	/**
	 * Reflective handle on the batch's currentStatement field, filled by
	 * CurrentStatementLookupAction. It is volatile so a handle stored by one thread is seen by
	 * others without locking.
	 */
	volatile Field currentStatementField;

	public HibernateBatchInterceptor(JpaProbe jpaProbe) {
		super(jpaProbe);
	}

	/**
	 * Dots become slashes first. Then collection classes lose their internal segment and the
	 * listed engine and implementation classes map to their counterparts, for example
	 * org.hibernate.internal.QueryImpl becomes org/hibernate/impl/QueryImpl. Names matching no
	 * rule come back changed only by the slash conversion.
	 */
	private static String toLegacyClassName(String internalName) {
		// The generic path names the class dotted.
		internalName = internalName.replace('.', '/');
		if (internalName.startsWith(collectionPackagePrefix)) {
			return "org/hibernate/collection/" + internalName.substring(collectionPackagePrefix.length());
		}
		if (internalName.equals(actionQueueClassName)) {
			return "org/hibernate/engine/ActionQueue";
		}
		if (internalName.equals(statefulPersistenceContextClassName)) {
			return "org/hibernate/engine/StatefulPersistenceContext";
		}
		if (internalName.equals(queryImplClassName)) {
			return "org/hibernate/impl/QueryImpl";
		}
		if (internalName.equals(criteriaImplClassName)) {
			return "org/hibernate/impl/CriteriaImpl";
		}
		if (internalName.equals(sqlQueryImplClassName)) {
			return "org/hibernate/impl/SQLQueryImpl";
		}
		if (internalName.equals(collectionFilterImplClassName)) {
			return "org/hibernate/impl/CollectionFilterImpl";
		}
		if (internalName.equals(sessionImplClassName)) {
			return "org/hibernate/impl/SessionImpl";
		}
		return internalName;
	}

	/**
	 * Runs the lookup only while no handle is cached, so the field found on the first target's
	 * class is reused for every later target. Concurrent first calls may each run the lookup and
	 * store a handle. A failed lookup is reported inside the action and leaves the cache null.
	 */
	void initCurrentStatementField(Object target) throws PrivilegedActionException {
		if (currentStatementField == null) {
			AccessController.doPrivileged(new CurrentStatementLookupAction(this, target));
		}
	}

	/**
	 * Deferred entries are flushed only while the context is recording and the thread's batch is
	 * both active and recordAll. The target and a true flag are passed through to
	 * JpaProbe.flushDeferredEntries.
	 */
	public void beginRecording(Class origin, Object target) {
		if (contextImpl.isRecording()) {
			ThreadState threadState = jpaProbe.getThreadState();
			BatchPayloadInfo batchPayloadInfo = threadState.batch;
			if (batchPayloadInfo.active && batchPayloadInfo.recordAll) {
				jpaProbe.flushDeferredEntries(contextImpl, threadState, target, true);
			}
		}
	}

	/**
	 * Unlike beginRecording, this does not check whether the context is recording, so the
	 * operation is closed whenever the batch state still reads active and recordAll.
	 */
	public void endRecording(Class origin, Object target) {
		ThreadState threadState = jpaProbe.getThreadState();
		BatchPayloadInfo batchPayloadInfo = threadState.batch;
		if (batchPayloadInfo.active && batchPayloadInfo.recordAll) {
			jpaProbe.endOperation(threadState, contextImpl);
		}
	}

	/**
	 * On failure only the thread's depth is unwound through exitDepth, instead of ending the
	 * operation as endRecording does.
	 */
	public void abortRecording(Throwable throwable, Class origin, Object target) {
		ThreadState threadState = jpaProbe.getThreadState();
		BatchPayloadInfo batchPayloadInfo = threadState.batch;
		if (batchPayloadInfo.active && batchPayloadInfo.recordAll) {
			jpaProbe.exitDepth(threadState);
		}
	}

	@Override
	public void interceptionEnter(InterceptorContext context, Object target, Class origin, String className,
								  String methodName, String methodDesc, Object[] parameters) throws Throwable {
		// While the context is not recording, nothing is registered and batch state is not
		// touched, including for performExecution.
		if (!context.isRecording()) {
			return;
		}
		if (methodName.equals("addToBatch")) {
			// The handle is resolved lazily. The value of the batch's currentStatement field is
			// then registered in the entity map with no entity attached.
			initCurrentStatementField(target);
			jpaProbe.addToEntityMap(currentStatementField.get(target), null);
		}
		else if (methodName.equals(performExecutionMethodName)) {
			// Both exit callbacks reset this with setActive(false, false), so the marked state
			// lasts exactly as long as performExecution runs.
			jpaProbe.getThreadState().batch.setActive(true, true);
		}
		else {
			// All other hooked methods go to the shared superclass handling under their mapped
			// name.
			className = toLegacyClassName(className);
			super.interceptionEnter(context, target, origin, className, methodName, methodDesc, parameters);
		}
	}

	@Override
	public void interceptionExit(InterceptorContext context, Object target, Class origin, String className,
								 String methodName, String methodDesc, Object returnValue) {
		// No isRecording check here, so batch state is cleared even if recording stopped during
		// performExecution. addToBatch and performExecution never reach the superclass on enter,
		// so their exits are kept from it as well.
		if (methodName.equals(performExecutionMethodName)) {
			jpaProbe.getThreadState().batch.setActive(false, false);
		}
		else if (!methodName.equals("addToBatch")) {
			className = toLegacyClassName(className);
			super.interceptionExit(context, target, origin, className, methodName, methodDesc, returnValue);
		}
	}

	@Override
	public void interceptionExceptionExit(InterceptorContext context, Object target, Class origin, String className,
										  String methodName, String methodDesc, Throwable throwable) {
		// Same routing as interceptionExit, so a performExecution that throws still clears the
		// thread's batch state.
		if (methodName.equals(performExecutionMethodName)) {
			jpaProbe.getThreadState().batch.setActive(false, false);
		}
		else if (!methodName.equals("addToBatch")) {
			className = toLegacyClassName(className);
			super.interceptionExceptionExit(context, target, origin, className, methodName, methodDesc, throwable);
		}
	}

	/**
	 * Each entry names a class by its slash-separated internal name, a method and its JVM
	 * descriptor. Many of the listed classes sit in internal or spi packages that
	 * toLegacyClassName rewrites on interception. The Statement.executeBatch entry is built with
	 * InterceptionMethodBuilder and carries the name execBatch.
	 */
	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
			new InterceptionMethod("org/hibernate/engine/internal/Cascade", "cascade",
								   "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V"),

			new InterceptionMethod(batchingBatchClassName, "addToBatch", "()V"),
			new InterceptionMethod(batchingBatchClassName, performExecutionMethodName, "()V"),
			new InterceptionMethodBuilder("java/sql/Statement", "executeBatch", "()[I", 8512).withName("execBatch"),

			new InterceptionMethod(actionQueueClassName, "execute", "(Lorg/hibernate/action/spi/Executable;)V"),
			new InterceptionMethod(actionQueueClassName, "addAction", "(Lorg/hibernate/action/internal/CollectionRecreateAction;)V"),
			new InterceptionMethod(actionQueueClassName, "addAction", "(Lorg/hibernate/action/internal/CollectionRemoveAction;)V"),
			new InterceptionMethod(actionQueueClassName, "addAction", "(Lorg/hibernate/action/internal/CollectionUpdateAction;)V"),
			new InterceptionMethod(actionQueueClassName, "addAction", "(Lorg/hibernate/action/internal/EntityDeleteAction;)V"),
			new InterceptionMethod(actionQueueClassName, "addAction", "(Lorg/hibernate/action/internal/EntityIdentityInsertAction;)V"),
			new InterceptionMethod(actionQueueClassName, "addAction", "(Lorg/hibernate/action/internal/EntityInsertAction;)V"),
			new InterceptionMethod(actionQueueClassName, "addAction", "(Lorg/hibernate/action/internal/EntityUpdateAction;)V"),
			new InterceptionMethod("org/hibernate/event/internal/DefaultFlushEntityEventListener", "onFlushEntity", "(Lorg/hibernate/event/spi/FlushEntityEvent;)V"),
			new InterceptionMethod("org/hibernate/event/internal/AbstractFlushingEventListener", "flushEverythingToExecutions", "(Lorg/hibernate/event/spi/FlushEvent;)V"),
			new InterceptionMethod("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/io/Serializable;"),
			new InterceptionMethod("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsDetached", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)V"),
			new InterceptionMethod(statefulPersistenceContextClassName, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/io/Serializable;)V"),
			new InterceptionMethod(statefulPersistenceContextClassName, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V"),
			new InterceptionMethod(sessionImplClassName, "autoFlushIfRequired", "(Ljava/util/Set;)Z"),

			// entity loading
			new InterceptionMethod("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity",
								   "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Lorg/hibernate/event/spi/PostLoadEvent;)V"),
			new InterceptionMethod("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;"),

			// persistent collection modifications
			new InterceptionMethod(collectionPackagePrefix + "PersistentSet", "add", "(Ljava/lang/Object;)Z"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentSet", "addAll", "(Ljava/util/Collection;)Z"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentMap", "putAll", "(Ljava/util/Map;)V"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentList", "add", "(Ljava/lang/Object;)Z"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentList", "add", "(ILjava/lang/Object;)V"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentList", "addAll", "(Ljava/util/Collection;)Z"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentList", "addAll", "(ILjava/util/Collection;)Z"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentBag", "add", "(Ljava/lang/Object;)Z"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentBag", "add", "(ILjava/lang/Object;)V"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentBag", "addAll", "(Ljava/util/Collection;)Z"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentBag", "addAll", "(ILjava/util/Collection;)Z"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z"),
			new InterceptionMethod(collectionPackagePrefix + "PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;"),

			new InterceptionMethod(queryImplClassName, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
			new InterceptionMethod(queryImplClassName, "list", "()Ljava/util/List;"),
			new InterceptionMethod(queryImplClassName, "iterate", "()Ljava/util/Iterator;"),
			new InterceptionMethod(queryImplClassName, "executeUpdate", "()I"),
			new InterceptionMethod(criteriaImplClassName, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
			new InterceptionMethod(criteriaImplClassName, "list", "()Ljava/util/List;"),
			new InterceptionMethod(sqlQueryImplClassName, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;"),
			new InterceptionMethod(sqlQueryImplClassName, "list", "()Ljava/util/List;"),
			new InterceptionMethod(sqlQueryImplClassName, "iterate", "()Ljava/util/Iterator;"),
			new InterceptionMethod(sqlQueryImplClassName, "executeUpdate", "()I"),
			new InterceptionMethod(collectionFilterImplClassName, "list", "()Ljava/util/List;"),
			new InterceptionMethod(collectionFilterImplClassName, "iterate", "()Ljava/util/Iterator;")
		};
	}

	/**
	 * Dotted binary name, because EntityReflectionInitAction passes it to Class.forName rather
	 * than comparing it with intercepted names.
	 */
	@Override
	protected String saveOrUpdateEventClassName() {
		return "org.hibernate.event.spi.SaveOrUpdateEvent";
	}

	/**
	 * Ends with a dot because EntityReflectionInitAction appends simple names such as
	 * CollectionAction, forming org.hibernate.action.internal.CollectionAction.
	 */
	@Override
	protected String actionPackagePrefix() {
		return "org.hibernate.action.internal.";
	}
}
