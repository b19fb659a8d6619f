package com.zendeno.agent.probe.wrapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The patch hooks of a probe: each names a hook whose __ejt_i_patch_NAME method replaces a value
 * of the hooked call with a wrapper.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WrapperHooks {
    WrapperHook[] value();
}
