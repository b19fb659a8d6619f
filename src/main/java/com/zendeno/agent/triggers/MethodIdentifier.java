/*
 * Identifies a method by class, name and optional signature so that it can be compared and used as
 * a key. equals and hashCode compare all three fields with null-safe equality, so a null signature
 * matches only another null signature.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.util.Objects;

/**
 * A method by class name, method name and signature. A method element gives them in its class,
 * name and signature attributes.
 */
public class MethodIdentifier {
    private String className;
    private String methodName;
    private String signature;

    public MethodIdentifier() {
    }

    public MethodIdentifier(String className, String methodName, String signature) {
        init(className, methodName, signature);
    }

    /**
     * A signature of "*", like none, stands for all overloads.
     */
    public MethodIdentifier(XMLElement methodElement) {
        // Mapping "*" to null makes an element with signature "*" and an element with no signature
        // attribute produce equal identifiers.
        this(methodElement.getStringAttribute("class"), methodElement.getStringAttribute("name"),
                "*".equals(methodElement.getStringAttribute("signature")) ? null : methodElement.getStringAttribute("signature"));
    }

    /**
     * init overwrites all three fields, and hashCode depends on all of them, so an identifier must
     * not be re-initialized while it is a key in a hash-based collection.
     */
    public void init(String className, String methodName, String signature) {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MethodIdentifier)) {
            return false;
        }
        MethodIdentifier that = (MethodIdentifier)o;
        return Objects.equals(className, that.className) && Objects.equals(methodName, that.methodName)
                && Objects.equals(signature, that.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, methodName, signature);
    }

    @Override
    public String toString() {
        // For example, "a.B", "run" and "()V" give "a.B.run()V", and a null signature gives
        // "a.B.run".
        return className + "." + methodName + (signature == null ? "" : signature);
    }
}
