package com.sap.security.saml2.commons.ljsadapters;

import com.sap.security.saml2.commons.interfaces.services.SSO2Service;

/**
 * The lightweight server's adapter for the host's single sign-on services. The interface declares no members, so
 * there is nothing to adapt.
 */
public class SSO2ServiceLJSAdapter implements SSO2Service
{
}
