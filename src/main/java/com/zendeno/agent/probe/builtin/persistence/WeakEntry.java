/*
 * Pairs an index with a weak reference, so get returns null once the referent is collected.
 */
package com.zendeno.agent.probe.builtin.persistence;

import java.lang.ref.WeakReference;

class WeakEntry {
    private WeakReference ref;
    int index;

    WeakEntry(Object referent, int index) {
        ref = new WeakReference(referent);
        this.index = index;
    }

    public Object get() {
        return ref.get();
    }
}
