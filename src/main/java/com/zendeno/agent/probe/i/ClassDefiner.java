package com.zendeno.agent.probe.i;

import java.lang.reflect.Method;

/**
 * Defines a generated class in a class loader. Classes for the bootstrap loader (null) go to the
 * system class loader, which sees them.
 */
public class ClassDefiner {
    public static Class define(String binaryName, byte[] classBytes, ClassLoader loader) {
        try {
            Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
            defineClass.setAccessible(true);
            return (Class)defineClass.invoke(loader == null ? ClassLoader.getSystemClassLoader() : loader, binaryName, classBytes, 0, classBytes.length);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(binaryName, e);
        }
    }
}
