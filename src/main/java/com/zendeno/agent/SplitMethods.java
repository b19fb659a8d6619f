package com.zendeno.agent;

import com.zendeno.agent.triggers.MethodIdentifier;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.util.Vector;

/**
 * The split methods of the session: the methods listed in the splitMethods element, with the ids
 * given for them in the same order.
 */
public class SplitMethods {
    public static MethodIdentifier[] methods = new MethodIdentifier[0];
    public static int[] ids;

    public static void configure(XMLElement splitMethodsElement, int[] splitMethodIds) {
        methods = readMethods(splitMethodsElement);
        ids = splitMethodIds;
    }

    /**
     * Each child element is a method; a null element gives none.
     */
    public static MethodIdentifier[] readMethods(XMLElement methodsElement) {
        if (methodsElement == null) {
            return new MethodIdentifier[0];
        }
        Vector children = methodsElement.getChildren();
        MethodIdentifier[] methods = new MethodIdentifier[children.size()];
        for (int i = 0; i < methods.length; i++) {
            methods[i] = new MethodIdentifier((XMLElement)children.get(i));
        }
        return methods;
    }
}
