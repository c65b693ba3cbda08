package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * A SAML 2.0 ArtifactResponse that carries the message an artifact stood for.
 */
public interface SAML2ArtifactResponse extends SAML2ResponseBase
{
    /**
     * Returns the carried message, or null if there is none.
     */
    SAML2ProtocolToken extractPayloadAsProtocolToken() throws SAML2Exception;
}
