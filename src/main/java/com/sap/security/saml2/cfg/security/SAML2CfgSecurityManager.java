package com.sap.security.saml2.cfg.security;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;

/**
 * Guards changes of the SAML2 configuration with the security checker service.
 */
public final class SAML2CfgSecurityManager {
    private static final SAML2CfgSecurityManager INSTANCE = new SAML2CfgSecurityManager();

    private SAML2CfgSecurityManager() {
    }

    public static SAML2CfgSecurityManager getInstance() {
        return INSTANCE;
    }

    /**
     * @throws SAML2ConfigurationException if the caller may not change the configuration
     */
    public void checkWritePermission() throws SAML2ConfigurationException {
        if (!SAML2CfgServicesManager.getInstance().getCfgSecurityCheckerInstance().hasWritePermission()) {
            throw new SAML2ConfigurationException("The caller is not permitted to change the SAML2 configuration");
        }
    }
}
