/*
 * Maps JVM type descriptor strings for Object, Class, Throwable, the primitives and void to
 * constants, plus UNKNOWN, which Intercept uses as its default return type.
 */
package com.zendeno.agent.probe.context;

public enum TypeDescriptor {
    OBJECT("Ljava/lang/Object;"),
    CLASS("Ljava/lang/Class;"),
    THROWABLE("Ljava/lang/Throwable;"),
    BOOLEAN("Z"),
    CHAR("C"),
    BYTE("B"),
    SHORT("S"),
    INT("I"),
    FLOAT("F"),
    LONG("J"),
    DOUBLE("D"),
    VOID("V"),
    UNKNOWN("");

    private final String descriptor;

    private TypeDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    public String getDescriptor() {
        return this.descriptor;
    }

    /**
     * Scans the constants in declaration order; for example, "J" gives LONG. A string with no
     * match, or null, throws IllegalArgumentException.
     */
    public static TypeDescriptor fromDescriptor(String descriptor) {
        for (TypeDescriptor typeDescriptor : TypeDescriptor.values()) {
            if (typeDescriptor.getDescriptor().equals(descriptor)) {
                return typeDescriptor;
            }
        }
        throw new IllegalArgumentException("unknown descriptor " + descriptor);
    }
}
