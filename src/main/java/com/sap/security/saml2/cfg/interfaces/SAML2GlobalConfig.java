package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2GlobalSettings;

/**
 * The whole SAML2 configuration tree: the global settings and the named SAML2 configurations.
 */
public interface SAML2GlobalConfig
{
    SAML2GlobalSettings getGlobalSettings() throws SAML2ConfigurationException;

    /**
     * Returns the default SAML2 configuration, or null if there is none.
     */
    SAML2Config getDefaultSAML2Configuration() throws SAML2ConfigurationException;

    /**
     * Returns the SAML2 configuration of that name, or null if there is none.
     */
    SAML2Config getSAML2Configuration(String name) throws SAML2ConfigurationException;
}
