package com.zendeno.agent.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * The descriptions of a stored snapshot, found by id and by text.
 */
public class i_2 {
    private final Map<Integer, PayloadDescriptor> byId = new HashMap<>();
    private final Map<String, PayloadDescriptor> byText = new HashMap<>();

    public i_2(Iterable<PayloadDescriptor> descriptors) {
        for (PayloadDescriptor descriptor : descriptors) {
            byId.put(descriptor.getId(), descriptor);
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
