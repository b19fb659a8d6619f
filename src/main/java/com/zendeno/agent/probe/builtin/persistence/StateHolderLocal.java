/*
 * Gives each thread its own PendingOrigin through initialValue on its first get, so no holder is
 * shared between threads.
 */
package com.zendeno.agent.probe.builtin.persistence;

class StateHolderLocal extends ThreadLocal {
    final HibernateBatchInterceptor owner;

    StateHolderLocal(HibernateBatchInterceptor owner) {
        this.owner = owner;
    }

    protected PendingOrigin createHolder() {
        return new PendingOrigin();
    }

    protected Object initialValue() { return createHolder(); }
}
