package com.sap.security.saml2.commons.ljsadapters;

import com.sap.security.saml2.commons.interfaces.services.CommonServices;

/**
 * The lightweight server's adapter for the host's common services. The interface declares no members, so
 * there is nothing to adapt.
 */
public class CommonServicesLJSAdapter implements CommonServices
{
}
