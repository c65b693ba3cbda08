package com.sap.security.saml2.sp.sso;

/**
 * What a validated single logout message tells the host: its ID and the identity provider that
 * sent it.
 */
public abstract class SLOInfo
{
    private final String id;

    private final String idpName;

    SLOInfo(String id, String idpName)
    {
        this.id = id;
        this.idpName = idpName;
    }

    /**
     * Returns the ID of the message.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Returns the name of the identity provider that sent the message.
     */
    public String getIdpName()
    {
        return idpName;
    }
}
