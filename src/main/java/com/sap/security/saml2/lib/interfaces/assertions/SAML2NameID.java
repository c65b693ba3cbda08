package com.sap.security.saml2.lib.interfaces.assertions;

/**
 * A SAML 2.0 NameID or Issuer: a name with its format and qualifiers.
 */
public interface SAML2NameID
{
    String getName();

    /**
     * Returns the Format attribute, or null if it is absent.
     */
    String getFormat();

    String getSPNameQualifier();

    String getNameQualifier();

    String getSPProvidedID();
}
