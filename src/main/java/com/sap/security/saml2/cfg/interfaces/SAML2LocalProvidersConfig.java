package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.metadata.SAML2EndpointURL;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * The local providers of a SAML2 configuration: the common settings, the service provider and the
 * identity provider, whether they are enabled, and their metadata.
 */
public interface SAML2LocalProvidersConfig
{
    SAML2LocalProvider getLocalProvider();

    SAML2LocalSP getLocalSP();

    SAML2LocalIdP getLocalIdP();

    boolean isSAML2FunctionalityEnabled();

    boolean isIdentityProviderEnabled();

    boolean isServiceProviderEnabled();

    /**
     * Returns the operational mode after the control flag is applied.
     */
    SAML2OperationalMode getOperationalMode();

    boolean isDefaultSAML2Configuration();

    /**
     * Returns the metadata, signed with the configured key pair if signing is on.
     */
    String obtainMetadata(SAML2EndpointURL url, SAML2MetadataMode mode) throws SAML2ConfigurationException;

    /**
     * Returns the metadata, signed with the given keystore entry if signing is on. An empty view
     * or entry name means the configured key pair.
     */
    String obtainMetadata(SAML2EndpointURL url, String viewName, String entryName, SAML2MetadataMode mode)
            throws SAML2ConfigurationException;

    /**
     * Returns the metadata, signed with the given key if it is not null.
     */
    String obtainMetadata(SAML2EndpointURL url, PrivateKey privateKey, Certificate certificate,
            SAML2MetadataMode mode) throws SAML2ConfigurationException;

    void setOperationalMode(SAML2OperationalMode mode) throws SAML2ConfigurationException;

    void setSAML2FunctionalityEnabled(Boolean isEnabled) throws SAML2ConfigurationException;
}
