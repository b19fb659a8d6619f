package com.zendeno.agent.probe.builtin.persistence;

import java.lang.reflect.Method;

/**
 * Intercepts OpenJPA and reports into the shared JpaProbe. The OpenJPA methods below are
 * resolved by the lookup actions, through the class loader of the intercepted object.
 */
public class OpenJpaReflection extends JpaProbeComponent {
    volatile Method associationTypeMethod;
    volatile Method languageMethod;
    volatile Method managedInstanceMethod;
    volatile Method primaryKeyMethod;
    volatile Method actionMethod;

    public OpenJpaReflection(JpaProbe jpaProbe) {
        super(jpaProbe);
    }
}
