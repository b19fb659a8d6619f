/*
 * A privileged action that loads the EclipseLink DatabaseMapping class through the target object's
 * own class loader and stores its public no-argument getAttributeName method on the owning
 * interceptor. If anything fails, the error goes to ProbeHandler.handleThrowable and the owner's
 * field keeps its value; run always returns null.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class EclipseMappingLookup implements PrivilegedExceptionAction {
    final Object target;
    final PersistenceProviderInterceptor owner;

    EclipseMappingLookup(PersistenceProviderInterceptor owner, Object target) {
        this.owner = owner;
        this.target = target;
    }

    public Object run() throws Exception {
        try {
            Class dbMappingClass = Class.forName("org.eclipse.persistence.mappings.DatabaseMapping", true,
                    target.getClass().getClassLoader());
            owner.attributeNameMethod = dbMappingClass.getMethod(
                    "getAttributeName", PersistenceProviderInterceptor.CLASSES_NO_PARAMETERS);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
        return null;
    }
}
