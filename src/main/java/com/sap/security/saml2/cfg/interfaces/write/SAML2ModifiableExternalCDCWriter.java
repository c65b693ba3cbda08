package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCWriter;

import java.util.List;

/**
 * The settings of the external CDC write service being changed.
 */
public interface SAML2ModifiableExternalCDCWriter {
    void setAdditionalIdPs(List<String> allowedAdditionalIdPs);

    void setRedirectURLWhitelist(List<String> allowedURLs);

    void setDomainRelaxationLevel(Integer relaxLevel);

    void setCDCMaxAge(Integer maxAge);

    /**
     * Writes the changes and returns the settings as now stored.
     */
    SAML2ExternalCDCWriter write() throws SAML2ConfigurationException;
}
