package com.sap.security.saml2.cfg.interfaces.services;

/**
 * Decides whether the caller may change the SAML2 configuration.
 */
public interface SAML2CfgSecurityChecker {
    boolean hasWritePermission();
}
