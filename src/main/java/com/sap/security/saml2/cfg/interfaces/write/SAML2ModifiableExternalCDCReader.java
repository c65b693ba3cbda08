package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCReader;

import java.util.List;

/**
 * The settings of the external CDC read service being changed.
 */
public interface SAML2ModifiableExternalCDCReader {
    void setRedirectURLWhitelist(List<String> allowedRedirectURLs);

    /**
     * Writes the changes and returns the settings as now stored.
     */
    SAML2ExternalCDCReader write() throws SAML2ConfigurationException;
}
