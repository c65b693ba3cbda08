package com.sap.security.saml2.lib.interfaces.protocols;

/**
 * A SAML 2.0 request. A request that fails a check is answered with an error response.
 */
public interface SAML2RequestBase extends SAML2ProtocolToken
{
}
