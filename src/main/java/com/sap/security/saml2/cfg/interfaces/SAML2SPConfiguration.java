package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;

/**
 * The view of a SAML2 configuration that the service provider needs.
 */
public interface SAML2SPConfiguration
{
    SAML2LocalSP getLocalSP();

    /**
     * Returns the trusted IdP of that name, or null if none has it.
     */
    SAML2TrustedIdP getTrustedIdP(String name);

    /**
     * Returns the trusted IdP whose name has the given SHA-1 hash, or null if none has it.
     */
    SAML2TrustedIdP getTrustedIdP(byte[] sourceID);
}
