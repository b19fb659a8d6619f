/*
 * A privileged action that makes the "sqlStrings" field accessible and stores it on the owning
 * interceptor. The field must be declared on targetClass itself, since superclasses are not
 * searched. Failures go to ProbeHandler.handleThrowable, and run returns null.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

class SqlStringsFieldLookup implements PrivilegedExceptionAction {
    final Class targetClass;
    final PersistenceProviderInterceptor owner;

    SqlStringsFieldLookup(PersistenceProviderInterceptor owner, Class targetClass) {
        this.owner = owner;
        this.targetClass = targetClass;
    }

    public Object run() throws Exception {
        try {
            Field sqlStringsField = targetClass.getDeclaredField("sqlStrings");
            sqlStringsField.setAccessible(true);
            owner.sqlStringsField = sqlStringsField;
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
        return null;
    }
}
