/*
 * Privileged action that looks up the field named currentStatement, declared directly on the
 * target's runtime class (superclasses are not searched). It opens the field for reflective access
 * and caches it on the owning interceptor. Any failure goes to ProbeHandler.handleThrowable, and
 * run always returns null.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

class CurrentStatementLookupAction implements PrivilegedExceptionAction {
	final HibernateBatchInterceptor owner;
	final Object target;

	CurrentStatementLookupAction(HibernateBatchInterceptor owner, Object target) {
		this.owner = owner;
		this.target = target;
	}

	public Object run() throws Exception {
		try {
			Field field = target.getClass().getDeclaredField("currentStatement");
			field.setAccessible(true);
			owner.currentStatementField = field;
		}
		catch (Throwable e) {
			ProbeHandler.handleThrowable(e);
		}
		return null;
	}
}
