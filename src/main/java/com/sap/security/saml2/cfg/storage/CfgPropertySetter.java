package com.sap.security.saml2.cfg.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The property changes of one property sheet, handed to the storage in one write. A property set
 * to null, or to no values, is removed.
 */
public class CfgPropertySetter {
    private final Map<String, List<String>> properties = new LinkedHashMap<String, List<String>>();

    /**
     * Sets the property to one value, or removes it when the value is null.
     */
    public void setProperty(String key, String value) {
        setProperty(key, value != null ? new String[] { value } : null);
    }

    /**
     * Sets the property to the values in their order, or removes it when values is null.
     */
    public void setProperty(String key, String[] values) {
        List<String> list = new ArrayList<String>();
        if (values != null) {
            for (String value : values) {
                if (value != null) {
                    list.add(value);
                }
            }
        }
        properties.put(key, list);
    }

    /**
     * Returns the changes: each property name with its new values, an empty list for a removal.
     */
    public Map<String, List<String>> getProperties() {
        return properties;
    }
}
