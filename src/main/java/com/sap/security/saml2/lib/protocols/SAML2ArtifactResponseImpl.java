package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ArtifactResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A samlp:ArtifactResponse: its status and the message the artifact stood for, which follows the
 * Status element.
 */
public class SAML2ArtifactResponseImpl extends SAML2ResponseBaseImpl implements SAML2ArtifactResponse
{
    /**
     * Reads the response from its root element.
     *
     * @throws SAML2Exception if its Issuer cannot be read
     */
    public SAML2ArtifactResponseImpl(Element element) throws SAML2Exception
    {
        super(element);
    }

    /**
     * Reads the first element after Status as a protocol message, or returns null if there is
     * none.
     *
     * @throws SAML2Exception if it is not a supported protocol message
     */
    public SAML2ProtocolToken extractPayloadAsProtocolToken() throws SAML2Exception
    {
        Element status = SAML2XMLUtils.getChild(element, SAML2XMLUtils.SAMLP_NS, "Status");
        for (Node child = status == null ? null : status.getNextSibling(); child != null; child = child
                .getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return SAML2ProtocolFactory.getInstance().createProtocolToken((Element) child);
            }
        }
        return null;
    }
}
