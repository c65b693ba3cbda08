package com.sap.security.saml2.lib.interfaces.bindings;

import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * A SAML 2.0 message received by HTTP-Redirect: the deflated, Base64-encoded SAMLRequest or
 * SAMLResponse of the query, with RelayState, SigAlg and Signature.
 */
public interface RedirectPayloadDeflate
{
    /**
     * Returns the parsed message.
     */
    Object getSAMLPayload() throws SAML2Exception;

    /**
     * Returns true if the query carries SigAlg and Signature.
     */
    boolean isSigned();

    String getSigAlg();

    /**
     * Returns the decoded query signature, or null if there is none.
     */
    byte[] getSignature();

    /**
     * Returns the part of the query, as received, that the signature covers.
     */
    String getSignedContent();
}
