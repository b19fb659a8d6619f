package com.zendeno.agent.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads script classes from their bytes, with one loader for each parent class loader.
 */
public class ClassLoadManager {
    private final Map<ClassLoader, ClassLoader> loaders = new HashMap<ClassLoader, ClassLoader>();

    /**
     * Drops the loaders, so that classes are defined again from the current bytes.
     */
    public synchronized void reset() {
        loaders.clear();
    }

    public synchronized Class loadClass(String className, Map<String, byte[]> classBytes, ClassLoader parent)
            throws ClassNotFoundException {
        ClassLoader loader = loaders.get(parent);
        if (loader == null) {
            loader = new ScriptClassLoader(classBytes, parent);
            loaders.put(parent, loader);
        }
        return loader.loadClass(className);
    }

    private static class ScriptClassLoader extends ClassLoader {
        private final Map<String, byte[]> classBytes;

        ScriptClassLoader(Map<String, byte[]> classBytes, ClassLoader parent) {
            super(parent);
            this.classBytes = classBytes;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] bytes = classBytes.get(name);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
