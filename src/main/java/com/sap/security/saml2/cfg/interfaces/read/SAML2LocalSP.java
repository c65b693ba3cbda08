package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

import java.security.PrivateKey;

/**
 * The settings of the local service provider.
 */
public interface SAML2LocalSP extends SAML2LocalProvider
{
    PrivateKey getPrivateKeyForEncryption() throws SAML2ConfigurationException;

    boolean isSPInitiatedSSOEnabled();

    boolean isIdPInitiatedSSOEnabled();

    /**
     * Returns how far, in seconds, the clocks of the providers may differ.
     */
    int getClockSkewToleranceInSeconds();

    /**
     * Returns the affiliation the service provider is a member of, or null.
     */
    String getAffiliation();
}
