package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * Thrown when the artifact was issued by or for another provider than the one resolving it.
 */
public class SAML2ArtifactInvalidProviderException extends SAML2Exception
{
    private static final long serialVersionUID = 1L;

    public SAML2ArtifactInvalidProviderException(String message)
    {
        super(message);
    }
}
