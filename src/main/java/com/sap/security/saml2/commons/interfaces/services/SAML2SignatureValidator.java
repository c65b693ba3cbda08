package com.sap.security.saml2.commons.interfaces.services;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

/**
 * Verifies the signatures of received messages against the signing certificate of the trusted
 * provider that sent them. Each method returns normally only if the signature verifies.
 */
public interface SAML2SignatureValidator
{
    void validateSignature(SAML2ProtocolToken token, SAML2LocalProvider localProvider,
            SAML2TrustedProvider trustedProvider) throws SAML2Exception, SAML2ConfigurationException;

    void validateSignature(SAML2Assertion assertion, SAML2LocalProvider localProvider,
            SAML2TrustedProvider trustedProvider) throws SAML2Exception, SAML2ConfigurationException;

    /**
     * Verifies the query signature of a message received by HTTP-Redirect.
     */
    void validateSignature(RedirectPayloadDeflate payload, SAML2LocalProvider localProvider,
            SAML2TrustedProvider trustedProvider) throws SAML2Exception, SAML2ConfigurationException;
}
