package com.sap.security.saml2.commons;

/**
 * An authentication context the service provider may request: its class reference, alias and
 * the kinds of authentication it stands for.
 */
public class AuthnContext
{
    private final String name;

    private final String alias;

    private final boolean interactive;

    private final boolean https;

    private final boolean http;

    private final boolean custom;

    public AuthnContext(String name, String alias, boolean interactive, boolean https, boolean http, boolean custom)
    {
        this.name = name;
        this.alias = alias;
        this.interactive = interactive;
        this.https = https;
        this.http = http;
        this.custom = custom;
    }
}
