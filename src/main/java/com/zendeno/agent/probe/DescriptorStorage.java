/*
 * Indexes the given payload descriptors twice, by numeric id and by text, so that either form of
 * reference resolves to the same descriptor.
 */
package com.zendeno.agent.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * The descriptions of a stored snapshot, found by id and by text.
 */
public class DescriptorStorage {
    private final Map<Integer, PayloadDescriptor> byId = new HashMap<>();
    private final Map<String, PayloadDescriptor> byText = new HashMap<>();

    public DescriptorStorage(Iterable<PayloadDescriptor> descriptors) {
        // A later descriptor with a duplicate id or text replaces the earlier one in that map.
        for (PayloadDescriptor descriptor : descriptors) {
            byId.put(descriptor.getId(), descriptor);
            byText.put(descriptor.toString(), descriptor);
        }
    }

    public Object get(int id) {
        return byId.get(id);
    }

    public Object get(String text) {
        return byText.get(text);
    }
}
