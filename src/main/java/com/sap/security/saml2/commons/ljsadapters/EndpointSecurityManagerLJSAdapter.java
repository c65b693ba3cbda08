package com.sap.security.saml2.commons.ljsadapters;

import com.sap.security.saml2.commons.interfaces.services.EndpointSecurityManager;

/**
 * The lightweight server's adapter for the host's protection of the SAML 2.0 endpoints. The interface declares no members, so
 * there is nothing to adapt.
 */
public class EndpointSecurityManagerLJSAdapter implements EndpointSecurityManager
{
}
