package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * A SAML 2.0 LogoutResponse.
 */
public interface SAML2LogoutResponse extends SAML2ResponseBase
{
    /**
     * Checks that the XML is a well-formed LogoutResponse.
     *
     * @throws SAML2Exception if it is not
     */
    void parse() throws SAML2Exception;

    /**
     * Returns true if the message came by HTTP-Redirect with a signature in the query.
     */
    boolean isSignedOnBindingLevel();
}
