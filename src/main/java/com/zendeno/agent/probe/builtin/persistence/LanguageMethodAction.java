/*
 * Resolves, as a privileged action, the no-argument getLanguage method of OpenJPA's QueryImpl and
 * stores it in the owner's languageMethod field. run returns null in every case, and any throwable
 * goes to ProbeHandler.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class LanguageMethodAction implements PrivilegedExceptionAction {
    final Object target;
    final OpenJpaReflection owner;

    LanguageMethodAction(OpenJpaReflection owner, Object target) {
        this.owner = owner;
        this.target = target;
    }

    public Object run() throws Exception {
        try {
            // Loading through the target's own class loader finds the QueryImpl visible to that
            // object, not one from another loader.
            Class clazz = Class.forName("org.apache.openjpa.persistence.QueryImpl", true, target.getClass().getClassLoader());
            owner.languageMethod = clazz.getMethod("getLanguage", OpenJpaReflection.CLASSES_NO_PARAMETERS);
        } catch (Throwable t2) {
            ProbeHandler.handleThrowable(t2);
        }
        return null;
    }
}
