// Stand-in for the installer runtime's boxing helper used by the condition scripts.
package com.install4j.runtime.util;

public final class PrimitiveWrapper {
    private PrimitiveWrapper() {
    }

    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }
}
