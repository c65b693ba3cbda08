package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A SAML 2.0 ArtifactResolve that the requester builds, signs and sends.
 */
public interface SAML2ArtifactResolve extends SAML2RequestBase
{
    void setIssuer(SAML2NameID issuer);

    void setDestination(String destination);

    /**
     * Sets the digest method URI that sign() uses.
     */
    void setDigestAlgorithm(String digestAlgorithm);

    /**
     * Signs the message; the signature holds the certificate.
     */
    void sign(PrivateKey privateKey, Certificate certificate) throws SAML2Exception;

    /**
     * Signs the message without a certificate in the signature.
     */
    void sign(PrivateKey privateKey) throws SAML2Exception;

    /**
     * Returns the message as XML, signed if sign() was called.
     */
    String generate() throws SAML2Exception;
}
