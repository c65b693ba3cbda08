package com.sap.security.saml2.commons;

import java.util.ArrayList;

/**
 * The authentication contexts requested from an identity provider, in the configured order.
 */
public class AuthnContextList extends ArrayList<AuthnContext>
{
    private static final long serialVersionUID = 1L;
}
