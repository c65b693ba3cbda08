package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

/**
 * The persistent NameID format settings of a trusted identity provider.
 */
public interface SAML2NameIdFormatPersistentTrustedIdP
{
    /**
     * Returns true if the IdP may create a new persistent NameID for the user.
     */
    boolean isAllowCreate();
}
