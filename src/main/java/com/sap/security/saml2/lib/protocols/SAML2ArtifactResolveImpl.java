package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ArtifactResolve;

import org.w3c.dom.Element;

/**
 * A samlp:ArtifactResolve: the requester builds, signs and sends it, the responder reads its
 * Artifact.
 */
public class SAML2ArtifactResolveImpl extends SAML2ProtocolTokenBase implements SAML2ArtifactResolve
{
    /**
     * Reads the request from its root element.
     *
     * @throws SAML2Exception if its Issuer cannot be read
     */
    public SAML2ArtifactResolveImpl(Element element) throws SAML2Exception
    {
        super(element);
    }

    /**
     * Returns the Base64 value of the Artifact, or null if there is none.
     */
    public String getArtifact()
    {
        Element artifact = SAML2XMLUtils.getChild(element, SAML2XMLUtils.SAMLP_NS, "Artifact");
        return artifact == null ? null : artifact.getTextContent().trim();
    }

    /**
     * Puts the issuer's name as saml:Issuer first into the message.
     */
    public void setIssuer(SAML2NameID issuer)
    {
        Element child = element.getOwnerDocument().createElementNS(SAML2XMLUtils.SAML_NS, "saml:Issuer");
        child.setTextContent(issuer.getName());
        element.insertBefore(child, element.getFirstChild());
        this.issuer = issuer;
    }

    /**
     * Sets the Destination attribute; null leaves it out.
     */
    public void setDestination(String destination)
    {
        if (destination != null) {
            element.setAttributeNS(null, "Destination", destination);
        }
    }

    public String generate()
    {
        return getXMLRepresentation();
    }
}
