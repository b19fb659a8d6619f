/*
 * Privileged action that resolves the reflective handles a HibernateProbeBase needs for
 * save-or-update events, collection actions and entity actions, loading each class through the
 * target's class loader and storing the opened handles on the owner. Class names come from the
 * owner's saveOrUpdateEventClassName and actionPackagePrefix, so each subclass picks the package
 * layout. A missing class or field stops the sequence at that step and is reported through
 * ProbeHandler.handleThrowable. Handles assigned before the failure stay set, and later ones keep
 * their earlier values.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

class EntityReflectionInitAction implements PrivilegedExceptionAction {
	final HibernateProbeBase owner;
	final Object target;

	EntityReflectionInitAction(HibernateProbeBase owner, Object target) {
		this.owner = owner;
		this.target = target;
	}

	public Object run() throws Exception {
		try {
			Class saveOrUpdateEventClass =
				Class.forName(owner.saveOrUpdateEventClassName(), true, target.getClass().getClassLoader());
			owner.entityField = saveOrUpdateEventClass.getDeclaredField("entity");
			owner.entityField.setAccessible(true);

			owner.collectionActionClass =
				Class.forName(owner.actionPackagePrefix() + "CollectionAction", true, target.getClass().getClassLoader());
			owner.collectionRoleField = owner.collectionActionClass.getDeclaredField("collectionRole");
			owner.collectionRoleField.setAccessible(true);
			// If CollectionAction declares collection, only collectionField is assigned here.
			// Otherwise only collectionUpdateField and collectionRecreateField are assigned, from
			// the two concrete action classes, and collectionField is left untouched.
			try {
				owner.collectionField = owner.collectionActionClass.getDeclaredField("collection");
				owner.collectionField.setAccessible(true);
			}
			catch (NoSuchFieldException e) {
				// no shared collection field, look it up on the concrete action classes
				Class collectionUpdateActionClass =
					Class.forName(owner.actionPackagePrefix() + "CollectionUpdateAction", true, target.getClass().getClassLoader());
				owner.collectionUpdateField = collectionUpdateActionClass.getDeclaredField("collection");
				owner.collectionUpdateField.setAccessible(true);

				Class collectionRecreateActionClass =
					Class.forName(owner.actionPackagePrefix() + "CollectionRecreateAction", true, target.getClass().getClassLoader());
				owner.collectionRecreateField = collectionRecreateActionClass.getDeclaredField("collection");
				owner.collectionRecreateField.setAccessible(true);
			}

			owner.entityActionClass =
				Class.forName(owner.actionPackagePrefix() + "EntityAction", true, target.getClass().getClassLoader());
			owner.instanceField = owner.entityActionClass.getDeclaredField("instance");
			owner.instanceField.setAccessible(true);

			// Held in a local until it is accessible, so the owner never sees an entityName handle
			// that setAccessible rejected.
			Field entityNameField = owner.entityActionClass.getDeclaredField("entityName");
			entityNameField.setAccessible(true);
			owner.entityNameField = entityNameField;
		}
		catch (Throwable e) {
			ProbeHandler.handleThrowable(e);
		}
		return null;
	}
}
