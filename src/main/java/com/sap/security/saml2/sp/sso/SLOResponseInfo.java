/*
 * Carries what validating a LogoutResponse found. The ID, the IdP name, InResponseTo, the
 * top-level status code and the parsed response are fixed at construction. The secondary status
 * code and the status message are set afterwards by package code through their setters.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;

/**
 * A validated LogoutResponse: the request it answers and its status.
 */
public class SLOResponseInfo extends SLOInfo
{
    private final String inResponseTo;

    private final String topLevelStatusCode;

    private final SAML2LogoutResponse logoutResponse;

    /**
     * Not final: it stays null until setSecondaryStatusCode is called, and getSecondaryStatusCode
     * then returns null.
     */
    private String secondaryStatusCode;

    private String statusMessage;

    SLOResponseInfo(String responseId, String idpName, String inResponseTo, String topLevelStatusCode,
            SAML2LogoutResponse logoutResponse)
    {
        super(responseId, idpName);
        this.inResponseTo = inResponseTo;
        this.topLevelStatusCode = topLevelStatusCode;
        this.logoutResponse = logoutResponse;
    }

    public String getInResponseTo()
    {
        return inResponseTo;
    }

    public String getTopLevelStatusCode()
    {
        return topLevelStatusCode;
    }

    public String getSecondaryStatusCode()
    {
        return secondaryStatusCode;
    }

    void setSecondaryStatusCode(String secondaryStatusCode)
    {
        this.secondaryStatusCode = secondaryStatusCode;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    void setStatusMessage(String statusMessage)
    {
        this.statusMessage = statusMessage;
    }

    public SAML2LogoutResponse getLogoutResponse()
    {
        return logoutResponse;
    }

    public String toString()
    {
        // Parts that were never set, such as the secondary code or the message, print as "null".
        return "LogoutResponse " + getId() + " from " + getIdpName() + " to " + inResponseTo + ": "
                + topLevelStatusCode + " " + secondaryStatusCode + " " + statusMessage;
    }
}
