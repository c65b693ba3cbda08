package com.sap.security.saml2.lib.common;

/**
 * Signals a failure in processing SAML 2.0 data: a message that cannot be parsed, checked or
 * resolved, or a service that cannot complete its work. It is unrelated to
 * SAML2ConfigurationException, which signals configuration failures.
 */
public class SAML2Exception extends Exception
{
    private static final long serialVersionUID = 1L;

    public SAML2Exception(String message)
    {
        super(message);
    }

    public SAML2Exception(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SAML2Exception(Throwable cause)
    {
        super(cause);
    }
}
