package com.zendeno.agent.probe;

/**
 * A payload description with the id the collector gave it.
 */
public class PayloadDescriptor {
    private final int id;
    private final String text;

    public PayloadDescriptor(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return text;
    }
}
