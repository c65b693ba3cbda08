package com.sap.security.saml2.commons;

import java.io.Serializable;
import java.security.Principal;

/**
 * The principal of a user authenticated by SAML 2.0: the subject's NameID, the identity provider
 * that asserted it and the session index of that authentication.
 */
public class SAML2Principal implements Principal, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String nameId;

    private final String idpName;

    private final String sessionIndex;

    public SAML2Principal(String nameId, String idpName, String sessionIndex)
    {
        this.nameId = nameId;
        this.idpName = idpName;
        this.sessionIndex = sessionIndex;
    }

    /**
     * Returns the subject's NameID.
     */
    public String getName()
    {
        return nameId;
    }

    /**
     * Returns the name of the identity provider that authenticated the user.
     */
    public String getIdPName()
    {
        return idpName;
    }

    /**
     * Returns the session index at the identity provider, or null if it gave none.
     */
    public String getSessionIndex()
    {
        return sessionIndex;
    }

    /**
     * Returns true if the user was authenticated by the local provider of the given name.
     */
    public boolean isLocalProvider(String localProviderName)
    {
        return localProviderName != null && localProviderName.equals(idpName);
    }

    public String toString()
    {
        return "SAML2Principal[" + nameId + ", IdP: " + idpName + ", session index: " + sessionIndex + "]";
    }
}
