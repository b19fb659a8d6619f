package com.zendeno.agent.probe;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The type of each class that a probe has looked at, and the display name under which the views
 * show a class, for example the remote interface of an RMI or EJB proxy class.
 */
public class ClassTypeRegistry {
    private static final ClassTypeRegistry instance = new ClassTypeRegistry();

    private final Map<Class, Integer> types = new WeakHashMap<>();
    private final Map<String, String> displayNames = new HashMap<>();

    public static ClassTypeRegistry getInstance() {
        return instance;
    }

    /**
     * The type the class was marked with, or null while it has not been marked.
     */
    public synchronized Object getType(Class clazz) {
        return types.get(clazz);
    }

    /**
     * Marks the class with the type unless it is marked already; returns whether it was new.
     */
    public synchronized boolean markType(Class clazz, int type) {
        return types.putIfAbsent(clazz, type) == null;
    }

    public synchronized void registerType(Class clazz, String className, String displayName, int type) {
        types.put(clazz, type);
        displayNames.put(className, displayName);
    }

    /**
     * The display name of each registered class name, as the views show them.
     */
    public synchronized Map<String, String> getDisplayNames() {
        return new HashMap<>(displayNames);
    }
}
