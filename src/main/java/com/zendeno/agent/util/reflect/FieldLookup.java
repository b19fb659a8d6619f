package com.zendeno.agent.util.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds a field or method, declared in a class or one of its superclasses, and makes it
 * accessible. A member that is missing or cannot be made accessible gives an accessor whose member
 * is null, so callers can cache the failed lookup.
 */
public class FieldLookup {

    public static FieldAccessor lookupField(Class clazz, String name) {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return new FieldAccessor(field);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (RuntimeException e) {
                break;
            }
        }
        return new FieldAccessor(null);
    }

    public static MethodAccessor findMethod(Class clazz, String name, Class[] parameterTypes) {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return new MethodAccessor(method);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (RuntimeException e) {
                break;
            }
        }
        return new MethodAccessor(null);
    }
}
