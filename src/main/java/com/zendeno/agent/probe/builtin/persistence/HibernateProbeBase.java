package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;

/**
 * Intercepts Hibernate classes in the older package layout and reports into the shared JpaProbe.
 * The reflective members below are resolved by the lookup actions, through the class loader of
 * the intercepted object.
 */
public class HibernateProbeBase extends JpaProbeComponent {
	/**
	 * Volatile because they are written inside the privileged lookups and read from any thread.
	 */
	volatile Method getEntityMethod;
	volatile Field entityLoaderNameField;
	volatile Field entityField;
	volatile Class collectionActionClass;
	volatile Field collectionRoleField;
	volatile Field collectionField;
	volatile Field collectionUpdateField;
	volatile Field collectionRecreateField;
	volatile Class entityActionClass;
	volatile Field instanceField;
	volatile Field entityNameField;
	volatile Method queryStringMethod;

	public HibernateProbeBase(JpaProbe jpaProbe) {
		super(jpaProbe);
	}

	/**
	 * Entity and collection changes are queued as deferred operations when Hibernate schedules
	 * them and timed when they execute; cascades and flushed entities pass their origin on to the
	 * operations they cause; loads and queries are timed operations.
	 */
	@Override
	public void interceptionEnter(InterceptorContext context, Object target, Class origin, String className,
								  String methodName, String methodDesc, Object[] parameters) throws Throwable {
		if (!context.isRecording()) {
			return;
		}
		ProbeContext2 probeContext = (ProbeContext2) context;
		if (methodName.equals("addAction")) {
			initReflection(parameters[0]);
			queueOperation(probeContext, parameters[0]);
		}
		else if (methodName.equals("execute")) {
			initReflection(parameters[0]);
			Object key = operationKey(parameters[0]);
			JpaOperationPayload payload = key == null ? null : (JpaOperationPayload) jpaProbe.pendingOperations.get(key);
			if (payload != null) {
				// The deferred operation's time runs from here.
				ProbeHandler.fillTiming(probeContext, payload);
				jpaProbe.getThreadState().current.set(key, payload);
			}
		}
		else if (methodName.equals("cascade")) {
			jpaProbe.pushOrigin(parameters[1]);
		}
		else if (methodName.equals("onFlushEntity")) {
			if (getEntityMethod == null) {
				AccessController.doPrivileged(new EntityGetterLookupAction(this, parameters[0]));
			}
			jpaProbe.pushOrigin(getEntityMethod.invoke(parameters[0]));
		}
		else if (methodName.equals("flushEverythingToExecutions")) {
			jpaProbe.pushOrigin(jpaProbe.resolveOrigin(probeContext));
		}
		else if (methodName.startsWith("entityIs")) {
			initReflection(parameters[0]);
			rememberOrigin(probeContext, entityField.get(parameters[0]));
		}
		else if (methodName.equals("initializeEntity") || methodName.equals("addCollection")) {
			rememberOrigin(probeContext, parameters[0]);
		}
		else if (methodName.equals("autoFlushIfRequired")) {
			jpaProbe.startTiming(probeContext);
		}
		else if (methodName.equals("load")) {
			if (entityLoaderNameField == null) {
				AccessController.doPrivileged(new EntityNameFieldLookupAction(this, target));
			}
			startTimedOperation(probeContext, JpaProbe.GET, (String) entityLoaderNameField.get(target));
		}
		else if (className.startsWith("org/hibernate/collection/")) {
			rememberOrigin(probeContext, target);
		}
		else if (className.endsWith("/CriteriaImpl")) {
			startTimedOperation(probeContext, JpaProbe.CRITERIA, String.valueOf(target));
		}
		else {
			if (queryStringMethod == null) {
				AccessController.doPrivileged(new QueryStringGetterLookupAction(this, target));
			}
			int type = className.endsWith("/SQLQueryImpl") ? JpaProbe.SQL_QUERY
				: className.endsWith("/CollectionFilterImpl") ? JpaProbe.FILTER : JpaProbe.QUERY;
			startTimedOperation(probeContext, type, (String) queryStringMethod.invoke(target));
		}
	}

	/**
	 * Exits throw nothing, so subclasses can pass them on from overrides that declare nothing.
	 */
	@Override
	public void interceptionExit(InterceptorContext context, Object target, Class origin, String className,
								 String methodName, String methodDesc, Object returnValue) {
		if (methodName.equals("execute")) {
			jpaProbe.endCurrentOperation(context);
		}
		else if (!endScope(methodName)) {
			endTimedOperation(context, false);
		}
	}

	@Override
	public void interceptionExceptionExit(InterceptorContext context, Object target, Class origin, String className,
										  String methodName, String methodDesc, Throwable throwable) {
		if (methodName.equals("execute")) {
			jpaProbe.clearCurrentOperation();
		}
		else if (!endScope(methodName)) {
			endTimedOperation(context, true);
		}
	}

	/**
	 * Ends the origin scope or the auto-flush interval that the method opened; false for the
	 * other methods.
	 */
	private boolean endScope(String methodName) {
		if (methodName.equals("cascade") || methodName.equals("onFlushEntity") || methodName.equals("flushEverythingToExecutions")) {
			jpaProbe.popOrigin();
		}
		else if (methodName.equals("autoFlushIfRequired")) {
			jpaProbe.stopTiming(contextImpl);
		}
		else {
			return !methodName.equals("load") && !methodName.equals("list") && !methodName.equals("scroll")
				&& !methodName.equals("iterate") && !methodName.equals("executeUpdate");
		}
		return true;
	}

	/**
	 * Queues the operation of a scheduled action, keyed by its entity or collection. A
	 * collection's operation is named by its role.
	 */
	private void queueOperation(ProbeContext2 context, Object action) throws IllegalAccessException {
		String actionName = action.getClass().getName();
		if (collectionActionClass.isInstance(action)) {
			Object collection = collectionOf(action);
			Origin origin = (Origin) jpaProbe.originsByObject.get(collection);
			NamedOrigin entry = new NamedOrigin(origin != null ? origin : jpaProbe.resolveOrigin(context), (String) collectionRoleField.get(action));
			jpaProbe.startDeferredOperation(context, collection, entry,
				actionName.endsWith("RemoveAction") ? JpaProbe.COLLECTION_REMOVE : JpaProbe.COLLECTION_UPDATE, false);
		}
		else if (entityActionClass.isInstance(action)) {
			Object entity = instanceField.get(action);
			rememberOrigin(context, entity);
			jpaProbe.startDeferredOperation(context, entity, entity, actionName.endsWith("UpdateAction") ? JpaProbe.UPDATE
				: actionName.endsWith("DeleteAction") || actionName.endsWith("OrphanRemovalAction") ? JpaProbe.REMOVE : JpaProbe.INSERT, false);
		}
	}

	private Object operationKey(Object action) throws IllegalAccessException {
		if (entityActionClass.isInstance(action)) {
			return instanceField.get(action);
		}
		return collectionActionClass.isInstance(action) ? collectionOf(action) : null;
	}

	/**
	 * Where CollectionAction has no collection field, the update and recreate actions have their
	 * own.
	 */
	private Object collectionOf(Object action) throws IllegalAccessException {
		if (collectionField != null) {
			return collectionField.get(action);
		}
		Field field = action.getClass().getName().endsWith("CollectionUpdateAction") ? collectionUpdateField : collectionRecreateField;
		return field.getDeclaringClass().isInstance(action) ? field.get(action) : null;
	}

	private void initReflection(Object target) throws Exception {
		if (entityNameField == null) {
			AccessController.doPrivileged(new EntityReflectionInitAction(this, target));
		}
	}

	/**
	 * The same points in the older package layout; every overload of each method.
	 */
	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		String[][] methods = {{"engine/Cascade", "cascade"}, {"engine/ActionQueue", "execute"}, {"engine/ActionQueue", "addAction"},
			{"event/def/DefaultFlushEntityEventListener", "onFlushEntity"},
			{"event/def/AbstractFlushingEventListener", "flushEverythingToExecutions"},
			{"event/def/DefaultSaveOrUpdateEventListener", "entityIsPersistent"},
			{"event/def/DefaultSaveOrUpdateEventListener", "entityIsDetached"},
			{"engine/StatefulPersistenceContext", "addCollection"}, {"impl/SessionImpl", "autoFlushIfRequired"},
			{"engine/TwoPhaseLoad", "initializeEntity"}, {"loader/entity/AbstractEntityLoader", "load"},
			{"collection/PersistentSet", "add"}, {"collection/PersistentSet", "addAll"}, {"collection/PersistentMap", "put"},
			{"collection/PersistentMap", "putAll"}, {"collection/PersistentList", "add"}, {"collection/PersistentList", "addAll"},
			{"collection/PersistentList", "set"}, {"collection/PersistentBag", "add"}, {"collection/PersistentBag", "addAll"},
			{"collection/PersistentBag", "set"}, {"collection/PersistentIdentifierBag", "add"},
			{"collection/PersistentIdentifierBag", "addAll"}, {"collection/PersistentIdentifierBag", "set"},
			{"impl/QueryImpl", "list"}, {"impl/QueryImpl", "scroll"}, {"impl/QueryImpl", "iterate"}, {"impl/QueryImpl", "executeUpdate"},
			{"impl/CriteriaImpl", "list"}, {"impl/CriteriaImpl", "scroll"}, {"impl/SQLQueryImpl", "list"},
			{"impl/SQLQueryImpl", "scroll"}, {"impl/SQLQueryImpl", "iterate"}, {"impl/SQLQueryImpl", "executeUpdate"},
			{"impl/CollectionFilterImpl", "list"}, {"impl/CollectionFilterImpl", "iterate"}};
		InterceptionMethod[] result = new InterceptionMethod[methods.length];
		for (int i = 0; i < methods.length; i++) {
			result[i] = new InterceptionMethod("org/hibernate/" + methods[i][0], methods[i][1], "*");
		}
		return result;
	}

	/**
	 * Dotted form, because the name is passed to Class.forName.
	 */
	protected String saveOrUpdateEventClassName() {
		return "org.hibernate.event.SaveOrUpdateEvent";
	}

	/**
	 * Ends with a dot because simple class names are appended.
	 */
	protected String actionPackagePrefix() {
		return "org.hibernate.action.";
	}
}
