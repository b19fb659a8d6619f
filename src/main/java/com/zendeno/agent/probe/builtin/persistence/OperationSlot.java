/*
 * The thread's current entity operation and its entity; dirty leaves the emit to the batch, and
 * set clears it.
 */
package com.zendeno.agent.probe.builtin.persistence;

class OperationSlot {
    Object entity;
    JpaOperationPayload operation;
    boolean dirty;
    boolean flag;

    public void set(Object entity, JpaOperationPayload operation) {
        this.entity = entity;
        this.operation = operation;
        this.dirty = false;
    }
}
