/*
 * Gives each thread its own LinkedList stack through a ThreadLocal, so pushes on one thread are
 * never seen by another.
 */
package com.zendeno.api.agent.probe;

import java.util.LinkedList;

/**
 * A stack of its own for each thread.
 */
public class ThreadLocalStack {
    private final ThreadLocal<LinkedList<Object>> stacks = ThreadLocal.withInitial(LinkedList::new);

    public void push(Object value) {
        stacks.get().push(value);
    }

    /**
     * LinkedList.pop throws NoSuchElementException on an empty stack, while peek returns null.
     */
    public Object pop() {
        return stacks.get().pop();
    }

    public Object peek() {
        return stacks.get().peek();
    }

    public boolean isEmpty() {
        return stacks.get().isEmpty();
    }
}
