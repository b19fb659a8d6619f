package com.zendeno.agent.probe.builtin.persistence;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Intercepts EclipseLink and reports into the shared JpaProbe. The EclipseLink members below are
 * resolved by the lookup actions, through the class loader of the intercepted object.
 */
public class PersistenceProviderInterceptor extends JpaProbeComponent {
    volatile Method attributeNameMethod;
    volatile Class modifyQueryClass;
    volatile Method getObjectMethod;
    volatile Field parametersField;
    volatile Field sqlStringsField;

    public PersistenceProviderInterceptor(JpaProbe jpaProbe) {
        super(jpaProbe);
    }
}
