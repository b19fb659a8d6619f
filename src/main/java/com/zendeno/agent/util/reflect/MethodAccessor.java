package com.zendeno.agent.util.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method made accessible by FieldLookup; null when the lookup failed, and then invoke gives null.
 */
public class MethodAccessor {
    public final Method method;

    MethodAccessor(Method method) {
        this.method = method;
    }

    /**
     * Calls the method without arguments. An exception thrown by the method is passed on unchecked.
     */
    public Object invoke(Object target) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
