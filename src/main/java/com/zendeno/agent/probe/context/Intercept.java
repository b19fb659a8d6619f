/*
 * Describes one named interception point with a priority, the types it takes on enter and exit,
 * and its return type.
 */
package com.zendeno.agent.probe.context;

public @interface Intercept {
    String name();


    int priority() default 0;

    TypeDescriptor[] enterTypes() default {};

    TypeDescriptor[] exitTypes() default {};

    TypeDescriptor returnType() default TypeDescriptor.UNKNOWN;
}
