/*
 * Holds the class reference and authenticating authorities JAXB reads from a saml:AuthnContext.
 */
package com.sap.security.saml2.lib.jaxb.assertion;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * The saml:AuthnContext element: its class reference and authenticating authorities.
 */
public class AuthnContextType
{
    @XmlElement(name = "AuthnContextClassRef")
    private String authnContextClassRef;

    /**
     * Starts empty, so the getter returns an empty list, not null, when no authority is present.
     */
    @XmlElement(name = "AuthenticatingAuthority")
    private List<String> authenticatingAuthorities = new ArrayList<String>();

    public String getAuthnContextClassRef()
    {
        return authnContextClassRef;
    }

    public List<String> getAuthenticatingAuthorities()
    {
        return authenticatingAuthorities;
    }
}
