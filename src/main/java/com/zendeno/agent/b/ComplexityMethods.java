package com.zendeno.agent.b;

import com.zendeno.agent.SplitMethods;
import com.zendeno.agent.triggers.MethodIdentifier;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

/**
 * The complexity methods of the session: the methods listed in the complexityMethods element,
 * with the ids given for them in the same order.
 */
public class ComplexityMethods {
    public static MethodIdentifier[] methods = new MethodIdentifier[0];
    public static int[] ids;

    public static void configure(XMLElement complexityMethodsElement, int[] complexMethodIds) {
        methods = SplitMethods.readMethods(complexityMethodsElement);
        ids = complexMethodIds;
    }
}
