package com.sap.security.saml2.commons.interfaces.services;

/**
 * The service adapter for the host's protection of the SAML 2.0 endpoints.
 */
public interface EndpointSecurityManager
{
}
