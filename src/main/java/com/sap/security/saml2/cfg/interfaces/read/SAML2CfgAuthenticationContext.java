package com.sap.security.saml2.cfg.interfaces.read;

/**
 * An authentication context the service provider may ask for.
 */
public interface SAML2CfgAuthenticationContext
{
    /**
     * Returns the authentication context class reference.
     */
    String getName();

    String getAlias();

    boolean isInteractive();

    boolean isHTTPS();

    boolean isHTTP();

    boolean isCustom();
}
