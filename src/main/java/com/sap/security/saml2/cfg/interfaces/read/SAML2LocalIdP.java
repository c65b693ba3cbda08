package com.sap.security.saml2.cfg.interfaces.read;

/**
 * The settings of the local identity provider.
 */
public interface SAML2LocalIdP extends SAML2LocalProvider
{
}
