package com.zendeno.agent.util.collections;

import java.util.WeakHashMap;

/**
 * A map whose keys are held weakly, so an entry goes when nothing else holds its key.
 */
public class WeakKeyHashMap<K, V> extends WeakHashMap<K, V> {
}
