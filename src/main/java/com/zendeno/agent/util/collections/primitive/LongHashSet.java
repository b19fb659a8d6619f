/*
 * A set of longs filled once from an array; duplicates collapse, and contains boxes its argument
 * for the lookup.
 */
package com.zendeno.agent.util.collections.primitive;

import java.util.HashSet;
import java.util.Set;

/**
 * A hash set of longs.
 */
public class LongHashSet implements LongSet {
    private final Set<Long> values = new HashSet<>();

    public LongHashSet(long[] values) {
        for (long value : values) {
            this.values.add(value);
        }
    }

    public boolean contains(long value) {
        return values.contains(value);
    }
}
