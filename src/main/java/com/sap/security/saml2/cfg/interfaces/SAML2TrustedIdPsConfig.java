package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;

import java.util.Collection;

/**
 * The trusted identity providers of a SAML2 configuration.
 */
public interface SAML2TrustedIdPsConfig
{
    Collection<SAML2TrustedIdP> getAllTrustedIdPs();

    /**
     * Returns the trusted IdP of that name, or null if none has it.
     */
    SAML2TrustedIdP getTrustedIdP(String name);

    /**
     * Returns the default trusted IdP, or null if none is set.
     */
    SAML2TrustedIdP getDefaultTrustedIdP();
}
