package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * Thrown when a received request fails a check. It carries the details the error response to
 * that request is built from.
 */
public class SAML2ErrorResponseException extends SAML2Exception
{
    private static final long serialVersionUID = 1L;

    private final SAML2ErrorResponseDetails errorResponseDetails;

    public SAML2ErrorResponseException(String message, SAML2ErrorResponseDetails errorResponseDetails)
    {
        super(message);
        this.errorResponseDetails = errorResponseDetails;
    }

    public SAML2ErrorResponseException(String message, Throwable cause, SAML2ErrorResponseDetails errorResponseDetails)
    {
        super(message, cause);
        this.errorResponseDetails = errorResponseDetails;
    }

    /**
     * Returns the request ID, IdP name, status codes and message for the error response.
     */
    public SAML2ErrorResponseDetails getErrorResponseDetails()
    {
        return errorResponseDetails;
    }
}
