package com.zendeno.agent.probe.wrapper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A patch hook: the argument at index of the hooked call, of the given type, is passed to
 * __ejt_i_patch_NAME and replaced by what it returns.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface WrapperHook {
    String name();

    WrapperType type();

    int index();
}
