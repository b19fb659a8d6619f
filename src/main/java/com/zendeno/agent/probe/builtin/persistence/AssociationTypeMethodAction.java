/*
 * Resolves, as a privileged action, OpenJPA's no-argument FieldMetaData.getAssociationType method
 * by reflection and stores the Method in the owner's associationTypeMethod field. run returns null
 * in every case, and a failure goes to ProbeHandler.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class AssociationTypeMethodAction implements PrivilegedExceptionAction {
    final Object target;
    final OpenJpaReflection owner;

    AssociationTypeMethodAction(OpenJpaReflection owner, Object target) {
        this.owner = owner;
        this.target = target;
    }

    public Object run() throws Exception {
        try {
            // Uses the class loader that defined target, so the class is resolved as the
            // instrumented code sees it; true means its static initializers run.
            Class clazz = Class.forName("org.apache.openjpa.meta.FieldMetaData", true, target.getClass().getClassLoader());
            owner.associationTypeMethod = clazz.getMethod("getAssociationType", OpenJpaReflection.CLASSES_NO_PARAMETERS);
        } catch (Throwable t2) {
            ProbeHandler.handleThrowable(t2);
        }
        return null;
    }
}
