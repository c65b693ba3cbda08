package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;

import org.w3c.dom.Element;

/**
 * The status and InResponseTo that all SAML 2.0 responses share.
 */
public abstract class SAML2ResponseBaseImpl extends SAML2ProtocolTokenBase implements SAML2ResponseBase
{
    /**
     * Reads the response from its root element.
     *
     * @throws SAML2Exception if its Issuer cannot be read
     */
    protected SAML2ResponseBaseImpl(Element element) throws SAML2Exception
    {
        super(element);
    }

    public String getInResponseTo()
    {
        return SAML2XMLUtils.getAttribute(element, "InResponseTo");
    }

    public String getTopLevelStatusCode()
    {
        return SAML2XMLUtils.getAttribute(getStatusCode(), "Value");
    }

    public String getSecondLevelStatusCode()
    {
        return SAML2XMLUtils.getAttribute(SAML2XMLUtils.getChild(getStatusCode(), SAML2XMLUtils.SAMLP_NS,
                "StatusCode"), "Value");
    }

    /**
     * Returns the StatusMessage, or null if there is none.
     */
    public String getStatusMessage()
    {
        Element message = SAML2XMLUtils.getChild(getStatus(), SAML2XMLUtils.SAMLP_NS, "StatusMessage");
        return message == null ? null : message.getTextContent();
    }

    private Element getStatus()
    {
        return SAML2XMLUtils.getChild(element, SAML2XMLUtils.SAMLP_NS, "Status");
    }

    private Element getStatusCode()
    {
        return SAML2XMLUtils.getChild(getStatus(), SAML2XMLUtils.SAMLP_NS, "StatusCode");
    }
}
