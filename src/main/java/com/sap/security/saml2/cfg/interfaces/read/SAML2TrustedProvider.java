package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

import java.security.cert.Certificate;

/**
 * The settings of a trusted provider that both kinds share.
 */
public interface SAML2TrustedProvider
{
    /**
     * Returns the entity ID of the trusted provider.
     */
    String getName();

    boolean isEnabled();

    /**
     * Returns the artifact resolution endpoint with that index, or null if none has it.
     */
    SAML2Endpoint getArtifactResolutionEndpoint(int index);

    SignatureOption isToSignArtifactResolutionMessages();

    SignatureOption isToRequireSignedArtifactResolutionMessages();

    DigestAlgorithm getDigestAlgorithm();

    /**
     * Returns the certificate the trusted provider's signatures are verified with.
     */
    Certificate getCertificateForSignature() throws SAML2ConfigurationException;
}
