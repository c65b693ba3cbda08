package com.sap.security.saml2.sp.sso.exception;

import javax.security.auth.login.LoginException;

/**
 * Thrown when the credentials received, such as a SAML 2.0 response or assertion, are refused.
 */
public class BadCredentialsException extends LoginException
{
    private static final long serialVersionUID = 1L;

    public BadCredentialsException(String message)
    {
        super(message);
    }
}
