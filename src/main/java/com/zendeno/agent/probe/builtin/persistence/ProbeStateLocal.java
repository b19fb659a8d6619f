/*
 * Gives each thread its own ThreadState on its first get, so JpaProbe's per-thread state is never
 * shared between threads.
 */
package com.zendeno.agent.probe.builtin.persistence;

class ProbeStateLocal extends ThreadLocal {
    final JpaProbe owner;

    ProbeStateLocal(JpaProbe owner) {
        this.owner = owner;
    }

    protected ThreadState createState() {
        return new ThreadState();
    }

    protected Object initialValue() { return createState(); }
}
