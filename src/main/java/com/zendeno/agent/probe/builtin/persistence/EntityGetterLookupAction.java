/*
 * Privileged action that resolves the public no-argument getEntity method on the target's runtime
 * class and caches it in the owner's getEntityMethod. Lookup failures go to
 * ProbeHandler.handleThrowable and leave that field unchanged.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class EntityGetterLookupAction implements PrivilegedExceptionAction {
	final HibernateProbeBase owner;
	final Object target;

	EntityGetterLookupAction(HibernateProbeBase owner, Object target) {
		this.owner = owner;
		this.target = target;
	}

	public Object run() throws Exception {
		try {
			owner.getEntityMethod = target.getClass().getMethod("getEntity", HibernateProbeBase.CLASSES_NO_PARAMETERS);
		}
		catch (Throwable e) {
			ProbeHandler.handleThrowable(e);
		}
		return null;
	}
}
