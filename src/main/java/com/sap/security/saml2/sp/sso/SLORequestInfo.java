package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;

import java.util.List;

/**
 * A validated LogoutRequest: the subject and the sessions to end.
 */
public class SLORequestInfo extends SLOInfo
{
    private final SAML2NameID nameId;

    private final List<String> sessionIndexes;

    private final SAML2LogoutRequest logoutRequest;

    SLORequestInfo(String requestId, String idpName, SAML2NameID nameId, List<String> sessionIndexes,
            SAML2LogoutRequest logoutRequest)
    {
        super(requestId, idpName);
        this.nameId = nameId;
        this.sessionIndexes = sessionIndexes;
        this.logoutRequest = logoutRequest;
    }

    /**
     * Returns the NameID of the subject to log out, decrypted if it was encrypted.
     */
    public SAML2NameID getNameId()
    {
        return nameId;
    }

    /**
     * Returns the session indexes of the sessions to end.
     */
    public List<String> getSessionIndexes()
    {
        return sessionIndexes;
    }

    public SAML2LogoutRequest getLogoutRequest()
    {
        return logoutRequest;
    }

    public String toString()
    {
        return "LogoutRequest " + getId() + " from " + getIdpName() + ": NameID "
                + (nameId == null ? null : nameId.getName()) + ", session indexes " + sessionIndexes;
    }
}
