package com.zendeno.agent.util.collections.primitive;

/**
 * A map from int keys to objects.
 */
public interface IntObjectMap {
    Object get(int key);

    Object put(int key, Object value);
}
