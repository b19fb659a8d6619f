/*
 * A privileged action that loads EclipseLink's ObjectLevelModifyQuery class through the target
 * object's class loader and stores it on the owner, then stores its no-argument getObject method.
 * If only the method lookup fails, modifyQueryClass is already set while getObjectMethod keeps its
 * old value.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;

import java.security.PrivilegedExceptionAction;

class EclipseQueryLookup implements PrivilegedExceptionAction {
    final Object target;
    final PersistenceProviderInterceptor owner;

    EclipseQueryLookup(PersistenceProviderInterceptor owner, Object target) {
        this.owner = owner;
        this.target = target;
    }

    public Object run() throws Exception {
        try {
            owner.modifyQueryClass = Class.forName("org.eclipse.persistence.queries.ObjectLevelModifyQuery",
                    true, target.getClass().getClassLoader());
            owner.getObjectMethod = owner.modifyQueryClass.getMethod(
                    "getObject", PersistenceProviderInterceptor.CLASSES_NO_PARAMETERS);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
        return null;
    }
}
