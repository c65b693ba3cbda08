package com.sap.security.saml2.cfg.enums;

/**
 * The roles the local provider plays. The control flag in the global settings may restrict the
 * stored mode to SERVICE_PROVIDER.
 */
public enum SAML2OperationalMode
{
    SERVICE_PROVIDER, IDENTITY_PROVIDER, IDENTITY_AND_SERVICE_PROVIDERS
}
