package com.zendeno.agent.probe;

/**
 * A payload description with the id the collector gave it.
 */
public class l {
    private final int id;
    private final String text;

    public l(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int b() {
        return id;
    }

    @Override
    public String toString() {
        return text;
    }
}
