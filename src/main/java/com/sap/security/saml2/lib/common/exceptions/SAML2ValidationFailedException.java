/*
 * A subtype of the checked SAML2Exception, so any handler catching SAML2Exception also receives
 * these failures; it holds no state of its own.
 */
package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * Thrown when a received SAML 2.0 message fails a check.
 */
public class SAML2ValidationFailedException extends SAML2Exception
{
    private static final long serialVersionUID = 1L;

    public SAML2ValidationFailedException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause, for a check that fails because another call
     * threw.
     */
    public SAML2ValidationFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
