package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ArtifactResolve;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.protocols.SAML2ArtifactResolveImpl;
import com.sap.security.saml2.lib.protocols.SAML2ArtifactResponseImpl;
import com.sap.security.saml2.lib.protocols.SAML2LogoutRequestImpl;
import com.sap.security.saml2.lib.protocols.SAML2LogoutResponseImpl;
import com.sap.security.saml2.lib.protocols.SAML2ResponseImpl;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * Parses SAML 2.0 protocol messages from XML and creates the ones this library sends.
 */
public final class SAML2ProtocolFactory
{
    private static final SAML2ProtocolFactory INSTANCE = new SAML2ProtocolFactory();

    private SAML2ProtocolFactory()
    {
    }

    public static SAML2ProtocolFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * Parses the message that the XML's root element names.
     *
     * @throws SAML2Exception if the XML cannot be parsed or is not a supported message
     */
    public SAML2ProtocolToken createProtocolToken(String xml) throws SAML2Exception
    {
        return createProtocolToken(SAML2XMLUtils.parse(xml));
    }

    /**
     * Reads the message that the element names; the message keeps the element.
     *
     * @throws SAML2Exception if it is not a supported message or cannot be read
     */
    public SAML2ProtocolToken createProtocolToken(Element element) throws SAML2Exception
    {
        if (SAML2XMLUtils.isElement(element, SAML2XMLUtils.SAMLP_NS, "Response")) {
            return new SAML2ResponseImpl(element);
        }
        if (SAML2XMLUtils.isElement(element, SAML2XMLUtils.SAMLP_NS, "LogoutRequest")) {
            return new SAML2LogoutRequestImpl(element);
        }
        if (SAML2XMLUtils.isElement(element, SAML2XMLUtils.SAMLP_NS, "LogoutResponse")) {
            return new SAML2LogoutResponseImpl(element);
        }
        if (SAML2XMLUtils.isElement(element, SAML2XMLUtils.SAMLP_NS, "ArtifactResolve")) {
            return new SAML2ArtifactResolveImpl(element);
        }
        if (SAML2XMLUtils.isElement(element, SAML2XMLUtils.SAMLP_NS, "ArtifactResponse")) {
            return new SAML2ArtifactResponseImpl(element);
        }
        throw new SAML2Exception("Not a supported SAML 2.0 protocol message: {" + element.getNamespaceURI() + "}"
                + element.getLocalName());
    }

    /**
     * Parses a samlp:LogoutRequest.
     *
     * @throws SAML2Exception if the XML is not a LogoutRequest
     */
    public SAML2LogoutRequest createLogoutRequest(String xml) throws SAML2Exception
    {
        return create(xml, SAML2LogoutRequest.class);
    }

    /**
     * Parses a samlp:LogoutResponse.
     *
     * @throws SAML2Exception if the XML is not a LogoutResponse
     */
    public SAML2LogoutResponse createLogoutResponse(String xml) throws SAML2Exception
    {
        return create(xml, SAML2LogoutResponse.class);
    }

    /**
     * Creates an ArtifactResolve for the artifact, without Issuer, Destination and signature.
     *
     * @throws SAML2Exception if the message cannot be created
     */
    public SAML2ArtifactResolve createArtifactResolve(String id, Date issueInstant, SAML2Artifact artifact)
            throws SAML2Exception
    {
        Element element = SAML2XMLUtils.parse("<samlp:ArtifactResolve xmlns:samlp=\"" + SAML2XMLUtils.SAMLP_NS
                + "\" xmlns:saml=\"" + SAML2XMLUtils.SAML_NS + "\" Version=\"2.0\"><samlp:Artifact/>"
                + "</samlp:ArtifactResolve>");
        element.setAttributeNS(null, "ID", id);
        element.setAttributeNS(null, "IssueInstant", SAML2XMLUtils.formatDateTime(issueInstant));
        SAML2XMLUtils.getChild(element, SAML2XMLUtils.SAMLP_NS, "Artifact").setTextContent(artifact.getValue());
        return new SAML2ArtifactResolveImpl(element);
    }

    private <T> T create(String xml, Class<T> type) throws SAML2Exception
    {
        SAML2ProtocolToken token = createProtocolToken(xml);
        if (!type.isInstance(token)) {
            throw new SAML2Exception("Expected a " + type.getSimpleName() + " but got " + token);
        }
        return type.cast(token);
    }
}
