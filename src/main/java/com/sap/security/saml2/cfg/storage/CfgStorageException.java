package com.sap.security.saml2.cfg.storage;

/**
 * Signals that the configuration storage cannot be read or written.
 */
public class CfgStorageException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CfgStorageException(String message)
    {
        super(message);
    }

    public CfgStorageException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
