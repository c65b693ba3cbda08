package com.sap.security.saml2.commons.interfaces.services;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

import java.util.Map;

/**
 * Issues artifacts for SAML 2.0 messages and resolves them: locally, from the artifact storage,
 * or remotely, from the issuer's artifact resolution service.
 */
public interface ArtifactService
{
    /**
     * Issues an artifact for the message and stores the mapping for the given number of seconds.
     */
    SAML2Artifact issueArtifact(int endpointIndex, int validityPeriodInSeconds, String issuer,
            String recipient, String protocolToken) throws SAML2Exception;

    /**
     * Returns the message the artifact stands for, checking issuer, recipient and expiry.
     */
    String resolveArtifact(SAML2Artifact artifact, String issuer, String recipient) throws SAML2Exception;

    SAML2ProtocolToken resolveArtifact(SAML2Config config, SAML2Artifact artifact) throws SAML2Exception;

    SAML2ProtocolToken resolveArtifact(SAML2Config config, SAML2Artifact artifact, Map<String, String> signedInfo)
            throws SAML2Exception;

    SAML2ProtocolToken resolveArtifact(SAML2SPConfiguration spConfig, SAML2Artifact artifact, String userName,
            char[] password) throws SAML2Exception;

    SAML2ProtocolToken resolveArtifact(SAML2LocalProvider localProviderConfig, SAML2TrustedProvider issuerConfig,
            SAML2Artifact artifact, Map<String, String> signedInfo, String userName, char[] password)
            throws SAML2Exception;
}
