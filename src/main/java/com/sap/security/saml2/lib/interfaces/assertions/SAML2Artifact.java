package com.sap.security.saml2.lib.interfaces.assertions;

/**
 * A SAML 2.0 artifact of type 0x0004: an endpoint index, the SHA-1 source ID of its issuer and a
 * message handle, carried as one Base64 value.
 */
public interface SAML2Artifact
{
    /**
     * Returns the Base64 value of the artifact.
     */
    String getValue();

    /**
     * Returns the 20-byte SHA-1 hash of the issuer's name.
     */
    byte[] getSourceID();

    /**
     * Returns the index of the issuer's artifact resolution endpoint.
     */
    int getEndpointIndex();
}
