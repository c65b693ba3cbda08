package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * Thrown when no mapping exists for the artifact.
 */
public class SAML2ArtifactMissingException extends SAML2Exception
{
    private static final long serialVersionUID = 1L;

    public SAML2ArtifactMissingException(String message)
    {
        super(message);
    }
}
