package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2GlobalSettings;

/**
 * The global settings being changed; a null value removes the setting.
 */
public interface SAML2ModifiableGlobalSettings {
    void setControlFlag(Integer flag);

    void setExpiredArtifactsCleanTimeoutInMinutes(Integer timeout);

    void setExpiredAssertionsCleanTimeoutInMinutes(Integer timeout);

    void setExpiredIdPSessionsCleanTimeoutInMinutes(Integer timeout);

    void setLockObtainingTimeoutInSeconds(Integer timeout);

    void setVersion(Integer version);

    /**
     * Writes the changes and returns the global settings as now stored.
     */
    SAML2GlobalSettings write() throws SAML2ConfigurationException;
}
