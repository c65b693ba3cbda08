package com.sap.security.saml2.commons.interfaces.services;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * Keeps the mappings from artifacts to the messages they stand for.
 */
public interface ArtifactStorage
{
    void init() throws SAML2ConfigurationException, SAML2Exception;

    void destroy();

    /**
     * Stores a mapping valid until the given time in epoch milliseconds. Returns false if the
     * artifact is mapped already.
     */
    boolean issueArtifact(String artifactValue, String saml2Token, String issuer, String recipient, long validity)
            throws SAML2Exception;

    /**
     * Looks the artifact up for the given issuer and recipient. The record's resolveStatus tells
     * whether it was found and for whom.
     */
    ArtifactRecord resolveArtifact(String artifactValue, String issuer, String recipient) throws SAML2Exception;
}
