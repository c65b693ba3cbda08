package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;

/**
 * One SAML2 configuration: the local providers and the providers they trust.
 */
public interface SAML2Config
{
    SAML2LocalProvidersConfig getLocalProvidersConfiguration();

    SAML2TrustedIdPsConfig getTrustedIdPsConfiguration();

    /**
     * Returns the trusted provider whose name has the given SHA-1 hash, such as an artifact's
     * source ID, or null if none has it.
     */
    SAML2TrustedProvider getTrustedProviderByID(byte[] sourceID);
}
