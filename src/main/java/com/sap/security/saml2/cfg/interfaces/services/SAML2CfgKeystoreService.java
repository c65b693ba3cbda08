package com.sap.security.saml2.cfg.interfaces.services;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Reads keys and certificates from keystore views.
 */
public interface SAML2CfgKeystoreService {
    /**
     * Returns the private key of the entry, or null if the view has no such key.
     *
     * @throws SAML2ConfigurationException if the view cannot be read
     */
    PrivateKey getPrivateKey(String viewName, String entryName) throws SAML2ConfigurationException;

    /**
     * Returns the certificate of the entry, or null if the view has no such certificate.
     *
     * @throws SAML2ConfigurationException if the view cannot be read
     */
    Certificate getCertificate(String viewName, String entryName) throws SAML2ConfigurationException;
}
