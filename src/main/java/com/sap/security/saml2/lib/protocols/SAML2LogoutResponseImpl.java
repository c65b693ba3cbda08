package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;

import org.w3c.dom.Element;

/**
 * A samlp:LogoutResponse.
 */
public class SAML2LogoutResponseImpl extends SAML2ResponseBaseImpl implements SAML2LogoutResponse
{
    /**
     * Reads the response from its root element.
     *
     * @throws SAML2Exception if its Issuer cannot be read
     */
    public SAML2LogoutResponseImpl(Element element) throws SAML2Exception
    {
        super(element);
    }
}
