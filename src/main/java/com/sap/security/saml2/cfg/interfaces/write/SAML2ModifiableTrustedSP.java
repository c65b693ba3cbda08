package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

/**
 * A trusted service provider being created or changed; its settings are written together.
 */
public interface SAML2ModifiableTrustedSP {
    /**
     * Writes the settings and returns the trusted SP as now stored.
     */
    SAML2TrustedSP writeProvider() throws SAML2ConfigurationException;
}
