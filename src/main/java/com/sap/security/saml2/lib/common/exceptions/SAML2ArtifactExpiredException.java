package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * Thrown when the artifact mapping has expired and can no longer be resolved.
 */
public class SAML2ArtifactExpiredException extends SAML2Exception
{
    private static final long serialVersionUID = 1L;

    public SAML2ArtifactExpiredException(String message)
    {
        super(message);
    }
}
