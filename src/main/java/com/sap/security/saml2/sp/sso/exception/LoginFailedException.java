package com.sap.security.saml2.sp.sso.exception;

import javax.security.auth.login.LoginException;

/**
 * Thrown when the login cannot be performed, for example because the configuration cannot be used.
 */
public class LoginFailedException extends LoginException
{
    private static final long serialVersionUID = 1L;

    public LoginFailedException(String message)
    {
        super(message);
    }
}
