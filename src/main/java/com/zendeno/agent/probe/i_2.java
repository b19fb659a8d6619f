package com.zendeno.agent.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * The descriptions of a stored snapshot, found by id and by text.
 */
public class i_2 {
    private final Map<Integer, l> byId = new HashMap<>();
    private final Map<String, l> byText = new HashMap<>();

    public i_2(Iterable<l> descriptors) {
        for (l descriptor : descriptors) {
            byId.put(descriptor.b(), descriptor);
            byText.put(descriptor.toString(), descriptor);
        }
    }

    public Object a(int id) {
        return byId.get(id);
    }

    public Object a(String text) {
        return byText.get(text);
    }
}
