package com.sap.security.saml2.lib.interfaces.assertions;

import java.util.List;

/**
 * An attribute of an attribute statement: its name and its values as text.
 */
public interface SAML2Attribute
{
    String getName();

    List<String> getValues();
}
