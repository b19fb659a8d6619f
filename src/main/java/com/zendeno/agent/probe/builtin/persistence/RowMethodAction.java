/*
 * Resolves, as a privileged action, the no-argument getPrimaryKey and getAction methods of
 * OpenJPA's Row interface and stores them in the owner's primaryKeyMethod and actionMethod fields.
 * run returns null, and failures go to ProbeHandler.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class RowMethodAction implements PrivilegedExceptionAction {
    final Object target;
    final OpenJpaReflection owner;

    RowMethodAction(OpenJpaReflection owner, Object target) {
        this.owner = owner;
        this.target = target;
    }

    public Object run() throws Exception {
        try {
            Class clazz = Class.forName("org.apache.openjpa.jdbc.sql.Row", true, target.getClass().getClassLoader());
            owner.primaryKeyMethod = clazz.getMethod("getPrimaryKey", OpenJpaReflection.CLASSES_NO_PARAMETERS);
            // If getPrimaryKey is found but getAction is not, primaryKeyMethod stays assigned
            // while actionMethod keeps its earlier value.
            owner.actionMethod = clazz.getMethod("getAction", OpenJpaReflection.CLASSES_NO_PARAMETERS);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }
}
