package com.sap.security.saml2.cfg.exceptions;

/**
 * Signals that the SAML2 configuration cannot be read, written or used: a missing setting, key or
 * certificate, or a storage failure. It is unrelated to SAML2Exception.
 */
public class SAML2ConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SAML2ConfigurationException(String message)
    {
        super(message);
    }

    public SAML2ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
