package com.sap.security.saml2.lib.interfaces.assertions;

import java.util.List;

/**
 * The ProxyRestriction condition of an assertion.
 */
public interface SAML2ProxyRestriction
{
    /**
     * Returns the Count attribute, or null if it is absent.
     */
    Integer getCount();

    List<String> getAudience();
}
