/*
 * Privileged action that finds the private entityName field on a Hibernate entity loader class,
 * loaded through the target's class loader, and stores the opened handle in the owner's
 * entityLoaderNameField. AbstractEntityLoader is tried first and EntityLoader second.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

class EntityNameFieldLookupAction implements PrivilegedExceptionAction {
	final HibernateProbeBase owner;
	final Object target;

	EntityNameFieldLookupAction(HibernateProbeBase owner, Object target) {
		this.owner = owner;
		this.target = target;
	}

	public Object run() throws Exception {
		try {
			Class entityLoaderClass =
				Class.forName("org.hibernate.loader.entity.AbstractEntityLoader", true, target.getClass().getClassLoader());
			Field entityLoaderNameField = entityLoaderClass.getDeclaredField("entityName");
			entityLoaderNameField.setAccessible(true);
			owner.entityLoaderNameField = entityLoaderNameField;
		}
		catch (Throwable e) {
			// Reached when the first class or its field is missing. The first error is reported
			// only if this second lookup also fails, and then both errors are reported, the first
			// one first.
			try {
				Class entityLoaderClass =
					Class.forName("org.hibernate.loader.entity.EntityLoader", true, target.getClass().getClassLoader());
				Field entityLoaderNameField = entityLoaderClass.getDeclaredField("entityName");
				entityLoaderNameField.setAccessible(true);
				owner.entityLoaderNameField = entityLoaderNameField;
			}
			catch (Throwable fallbackError) {
				ProbeHandler.handleThrowable(e);
				ProbeHandler.handleThrowable(fallbackError);
			}
		}
		return null;
	}
}
