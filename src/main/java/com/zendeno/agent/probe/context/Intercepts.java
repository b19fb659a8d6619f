/*
 * Runtime-retained container that lets one element carry several Intercept annotations.
 */
package com.zendeno.agent.probe.context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.RUNTIME)
public @interface Intercepts {
    Intercept[] value();
}
