/*
 * Privileged action that loads org.hibernate.Query through the target's class loader, resolves its
 * public no-argument getQueryString method and caches it in the owner's queryStringMethod. Errors
 * go to ProbeHandler.handleThrowable and run returns null. Because the method is taken from Query
 * itself, the one handle can be invoked on any implementing instance.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class QueryStringGetterLookupAction implements PrivilegedExceptionAction {
	final HibernateProbeBase owner;
	final Object target;

	QueryStringGetterLookupAction(HibernateProbeBase owner, Object target) {
		this.owner = owner;
		this.target = target;
	}

	public Object run() throws Exception {
		try {
			Class queryClass =
				Class.forName("org.hibernate.Query", true, target.getClass().getClassLoader());
			owner.queryStringMethod = queryClass.getMethod("getQueryString", HibernateProbeBase.CLASSES_NO_PARAMETERS);
		}
		catch (Throwable e) {
			ProbeHandler.handleThrowable(e);
		}
		return null;
	}
}
