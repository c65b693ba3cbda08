package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * The settings the local providers share: the name, the keystore view and key pairs, signing and
 * the authentication contexts.
 */
public interface SAML2LocalProvider
{
    /**
     * Returns the entity ID of the local provider.
     */
    String getName();

    /**
     * Returns true if the signing certificate is put into the signatures the provider makes.
     */
    boolean isToIncludeCertInSignature();

    PrivateKey getPrivateKeyForSignature() throws SAML2ConfigurationException;

    Certificate getCertificateForSignature() throws SAML2ConfigurationException;

    /**
     * Returns the certificate of the encryption key pair, or null if none is configured.
     */
    Certificate getCertificateForEncryption() throws SAML2ConfigurationException;

    boolean isToSignMetadata();

    /**
     * Returns the keystore view that holds the provider's key pairs.
     */
    String getKeyStoreViewName();

    /**
     * Returns the keystore entry of the signing key pair.
     */
    String getSigningKeyPairName();

    /**
     * Returns the authentication context of that name, or null if none is configured.
     */
    SAML2CfgAuthenticationContext getAuthenticationContextByName(String name);
}
