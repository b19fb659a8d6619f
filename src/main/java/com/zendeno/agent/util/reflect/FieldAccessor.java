package com.zendeno.agent.util.reflect;

import java.lang.reflect.Field;

/**
 * A field made accessible by FieldLookup; null when the lookup failed, and then get gives null.
 */
public class FieldAccessor {
    public final Field field;

    FieldAccessor(Field field) {
        this.field = field;
    }

    public Object get(Object target) {
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
