package com.zendeno.agent.util;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.Vector;

/**
 * Lookups of child elements.
 */
public class XmlUtil {
    /**
     * The first child with this name, or null.
     */
    public static XMLElement getChild(XMLElement parent, String childName) {
        Vector children = parent.getChildren();
        for (int i = 0; i < children.size(); i++) {
            XMLElement child = (XMLElement)children.get(i);
            if (child.getName().equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * The text of the first child with this name, or null when there is no such child.
     */
    public static String getChildText(XMLElement parent, String childName) {
        XMLElement child = getChild(parent, childName);
        return child == null ? null : child.getContent();
    }

    /**
     * The first child with this name. When it is required and missing, an IOException names it.
     */
    public static XMLElement getChild(XMLElement parent, String childName, boolean required) throws IOException {
        XMLElement child = getChild(parent, childName);
        if (child == null && required) {
            throw new IOException("Missing element " + childName + " in " + parent.getName());
        }
        return child;
    }
}
