package com.sap.security.saml2.cfg.interfaces.read;

/**
 * An endpoint of a provider.
 */
public interface SAML2Endpoint
{
    /**
     * Returns the URL requests are sent to.
     */
    String getLocation();

    /**
     * Returns the URL responses are sent to; the location if none is configured.
     */
    String getResponseLocation();

    /**
     * Returns the name of the HTTP destination that reaches the endpoint, or null.
     */
    String getDestinationName();
}
