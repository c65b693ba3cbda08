package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.util.Date;

/**
 * A SAML 2.0 protocol message. It keeps its DOM element, which its signature and its XML
 * representation come from.
 */
public interface SAML2ProtocolToken
{
    String getID();

    String getVersion();

    Date getIssueInstant();

    String getDestination();

    /**
     * Returns the Issuer, or null if it is absent.
     */
    SAML2NameID getIssuer();

    /**
     * Returns true if the message carries an XML signature of its own.
     */
    boolean isSigned();

    /**
     * Returns the message as XML.
     */
    String getXMLRepresentation();

    /**
     * Returns true if the message that carried this one, such as an ArtifactResponse, had a
     * signature that was verified.
     */
    boolean isParentSAML2TokenSignatureVerified();

    void setParentSAML2TokenSignatureVerified(boolean verified);

    /**
     * Sets the ID of the message that carried this one.
     */
    void setParentTokenId(String parentTokenId);
}
