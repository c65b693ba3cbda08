package com.sap.security.saml2.commons.interfaces.services;

/**
 * The outcome of looking an artifact up in the artifact storage.
 */
public class ArtifactRecord
{
    /**
     * 0 found, 1 no mapping, 2 issued by another issuer, 4 issued for another recipient.
     */
    public int resolveStatus;

    /**
     * The issuer the artifact was issued by.
     */
    public String issuer;

    /**
     * The recipient the artifact was issued for.
     */
    public String recipient;

    /**
     * The time in epoch milliseconds after which the mapping has expired.
     */
    public long validity;

    /**
     * The SAML 2.0 message the artifact stands for.
     */
    public String saml2Token;
}
