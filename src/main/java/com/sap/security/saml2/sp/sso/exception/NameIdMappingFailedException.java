package com.sap.security.saml2.sp.sso.exception;

import javax.security.auth.login.LoginException;

/**
 * Thrown when the subject's NameID cannot be mapped, for example because its attributes cannot be read.
 */
public class NameIdMappingFailedException extends LoginException
{
    private static final long serialVersionUID = 1L;

    public NameIdMappingFailedException(String message)
    {
        super(message);
    }
}
