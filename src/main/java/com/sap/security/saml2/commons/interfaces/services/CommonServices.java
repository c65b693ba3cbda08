package com.sap.security.saml2.commons.interfaces.services;

/**
 * The service adapter for the services of the host that both providers use.
 */
public interface CommonServices
{
}
