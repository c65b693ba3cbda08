package com.sap.security.saml2.commons.interfaces.services;

/**
 * The service adapter for the single sign-on services of the host.
 */
public interface SSO2Service
{
}
