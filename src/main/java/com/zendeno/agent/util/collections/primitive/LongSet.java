package com.zendeno.agent.util.collections.primitive;

/**
 * A set of longs.
 */
public interface LongSet {
    boolean contains(long value);
}
