package com.sap.security.saml2.lib.common.exceptions;

/**
 * Signals that a service adapter cannot be found, created or initialized. It is unchecked, because
 * the service getters are called where no checked exception is declared.
 */
public class SAML2ServiceInstantiationException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public SAML2ServiceInstantiationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
