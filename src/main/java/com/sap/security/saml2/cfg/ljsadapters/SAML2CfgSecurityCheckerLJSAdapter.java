package com.sap.security.saml2.cfg.ljsadapters;

import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgSecurityChecker;

/**
 * The security checker of the lightweight server. That server has no administrator roles, so
 * every caller may change the configuration.
 */
public class SAML2CfgSecurityCheckerLJSAdapter implements SAML2CfgSecurityChecker {
    public boolean hasWritePermission() {
        return true;
    }
}
