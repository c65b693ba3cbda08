package com.sap.security.saml2.lib.common;

/**
 * What an error response to a failed request needs: the request's ID, the IdP it goes to, the
 * top-level and second-level status codes and the status message.
 */
public class SAML2ErrorResponseDetails
{
    private final String requestId;

    private final String idpName;

    private final String statusCode;

    private final String secondLevelStatusCode;

    private final String statusMsg;

    public SAML2ErrorResponseDetails(String requestId, String idpName, String statusCode,
            String secondLevelStatusCode, String statusMsg)
    {
        this.requestId = requestId;
        this.idpName = idpName;
        this.statusCode = statusCode;
        this.secondLevelStatusCode = secondLevelStatusCode;
        this.statusMsg = statusMsg;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public String getIdpName()
    {
        return idpName;
    }

    public String getStatusCode()
    {
        return statusCode;
    }

    public String getSecondLevelStatusCode()
    {
        return secondLevelStatusCode;
    }

    public String getStatusMsg()
    {
        return statusMsg;
    }
}
