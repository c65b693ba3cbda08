package com.sap.security.saml2.lib.attributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The attributes of an assertion: each attribute name with its values as text, in the order the
 * assertion gives them.
 */
public class AttributeValues extends LinkedHashMap<String, List<String>>
{
    private static final long serialVersionUID = 1L;

    /**
     * Adds values to the attribute, after any it has already.
     */
    public void addValues(String name, List<String> values)
    {
        List<String> current = get(name);
        if (current == null) {
            current = new ArrayList<String>();
            put(name, current);
        }
        current.addAll(values);
    }
}
