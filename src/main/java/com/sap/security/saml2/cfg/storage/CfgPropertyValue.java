package com.sap.security.saml2.cfg.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored values of one property; a property stored on several lines is a list.
 */
public class CfgPropertyValue {
    private final List<String> values;
    private final String defaultValue;

    public CfgPropertyValue(List<String> values, String defaultValue) {
        this.values = values != null ? values : new ArrayList<String>();
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the first value, or the default value when nothing is stored.
     */
    public String getValue() {
        return values.isEmpty() ? defaultValue : values.get(0);
    }

    /**
     * Returns all values in their order; an empty list when nothing is stored.
     */
    public List<String> getValues() {
        return values;
    }
}
