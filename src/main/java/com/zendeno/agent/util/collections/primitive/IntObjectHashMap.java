/*
 * Implements IntObjectMap over a HashMap, so keys are autoboxed to Integer and null values are
 * allowed.
 */
package com.zendeno.agent.util.collections.primitive;

import java.util.HashMap;
import java.util.Map;

/**
 * A hash map from int keys to objects.
 */
public class IntObjectHashMap implements IntObjectMap {
    private final Map<Integer, Object> map;

    public IntObjectHashMap() {
        map = new HashMap<>();
    }

    /**
     * Copies only from another IntObjectHashMap; any other IntObjectMap fails the cast.
     */
    public IntObjectHashMap(IntObjectMap other) {
        map = new HashMap<>(((IntObjectHashMap)other).map);
    }

    public Object get(int key) {
        return map.get(key);
    }

    public Object put(int key, Object value) {
        return map.put(key, value);
    }
}
