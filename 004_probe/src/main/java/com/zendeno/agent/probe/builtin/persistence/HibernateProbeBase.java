package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
	 * Exits throw nothing, so subclasses can pass them on from overrides that declare nothing.
	 */
	@Override
	public void interceptionExit(InterceptorContext context, Object target, Class origin, String className,
								 String methodName, String methodDesc, Object returnValue) {
	}

	@Override
	public void interceptionExceptionExit(InterceptorContext context, Object target, Class origin, String className,
										  String methodName, String methodDesc, Throwable throwable) {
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
