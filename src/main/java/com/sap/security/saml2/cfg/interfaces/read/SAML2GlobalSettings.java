package com.sap.security.saml2.cfg.interfaces.read;

/**
 * The settings that hold for all SAML2 configurations.
 */
public interface SAML2GlobalSettings
{
    /**
     * Returns the control flag; 0 restricts the operational mode to service provider.
     */
    int getControlFlag();

    /**
     * The getters below return null when nothing is stored.
     */
    Integer getExpiredArtifactsCleanTimeoutInMinutes();

    Integer getExpiredAssertionsCleanTimeoutInMinutes();

    Integer getExpiredIdPSessionsCleanTimeoutInMinutes();

    Integer getLockObtainingTimeoutInSeconds();

    Integer getVersion();
}
