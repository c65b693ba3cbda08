package com.sap.security.saml2.lib.interfaces.assertions;

import java.util.Date;
import java.util.List;

/**
 * An authentication statement of an assertion.
 */
public interface SAML2AuthnStatement
{
    String getSessionIndex();

    Date getSessionNotOnOrAfter();

    String getAuthnContextClassRef();

    /**
     * Returns the authenticating authorities of the authentication context, or null if there are
     * none.
     */
    List<String> getAuthenticatingAuthorities();
}
