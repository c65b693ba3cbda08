package com.sap.security.saml2.lib.interfaces.protocols;

/**
 * A SAML 2.0 response: a status and the ID of the request it answers.
 */
public interface SAML2ResponseBase extends SAML2ProtocolToken
{
    String getInResponseTo();

    String getTopLevelStatusCode();

    /**
     * Returns the status code nested in the top-level one, or null if there is none.
     */
    String getSecondLevelStatusCode();

    String getStatusMessage();
}
