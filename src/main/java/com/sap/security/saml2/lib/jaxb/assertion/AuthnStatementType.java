/*
 * Exposes a saml:AuthnStatement through SAML2AuthnStatement and reads the class reference and
 * authorities through the nested AuthnContext, so callers never handle that element themselves.
 */
package com.sap.security.saml2.lib.jaxb.assertion;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The saml:AuthnStatement element.
 */
public class AuthnStatementType implements SAML2AuthnStatement
{
    @XmlAttribute(name = "SessionIndex")
    private String sessionIndex;

    @XmlAttribute(name = "SessionNotOnOrAfter")
    private Date sessionNotOnOrAfter;

    @XmlElement(name = "AuthnContext")
    private AuthnContextType authnContext;

    public String getSessionIndex()
    {
        return sessionIndex;
    }

    public Date getSessionNotOnOrAfter()
    {
        return sessionNotOnOrAfter;
    }

    public String getAuthnContextClassRef()
    {
        // Gives null when AuthnContext is absent, so callers get no class reference instead of a
        // NullPointerException.
        return authnContext == null ? null : authnContext.getAuthnContextClassRef();
    }

    public List<String> getAuthenticatingAuthorities()
    {
        // Turns both a missing AuthnContext and an empty authority list into null, so callers only
        // need to test for null.
        if (authnContext == null || authnContext.getAuthenticatingAuthorities().isEmpty()) {
            return null;
        }
        return authnContext.getAuthenticatingAuthorities();
    }

    public String toString()
    {
        return "AuthnStatement (SessionIndex: " + sessionIndex + ", AuthnContextClassRef: "
                + getAuthnContextClassRef() + ")";
    }
}
