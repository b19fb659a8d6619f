package com.zendeno.agent.triggers.nanoxml;

import java.util.Hashtable;

/**
 * A NanoXML element whose names are case-sensitive, with boolean attributes given as true or
 * false. Parsed children are of this class too.
 */
public class XMLElement extends nanoxml.XMLElement {
    public XMLElement() {
        super(new Hashtable(), false, false);
    }

    @Override
    protected nanoxml.XMLElement createAnotherElement() {
        return new XMLElement();
    }

    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        return getBooleanAttribute(name, "true", "false", defaultValue);
    }
}
