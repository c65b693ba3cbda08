/*
 * Reads a samlp:LogoutRequest from its DOM element: the plain NameID is unmarshalled once at
 * construction, while session indexes and EncryptedID are looked up in the element on each call.
 * The base constructor reads the Issuer first, so a bad Issuer fails before the NameID is tried.
 */
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.assertions.SAML2EncryptedNameIDImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A samlp:LogoutRequest: the NameID or EncryptedID of the subject and its session indexes.
 */
public class SAML2LogoutRequestImpl extends SAML2ProtocolTokenBase implements SAML2LogoutRequest
{
    private final SAML2NameID nameID;

    /**
     * Reads the request from its root element.
     *
     * @throws SAML2Exception if its Issuer or NameID cannot be read
     */
    public SAML2LogoutRequestImpl(Element element) throws SAML2Exception
    {
        super(element);
        // Fails construction with SAML2Exception if the NameID cannot be unmarshalled; with no
        // NameID child it stays null.
        this.nameID = readNameID(SAML2XMLUtils.getChild(element, SAML2XMLUtils.SAML_NS, "NameID"));
    }

    public List<String> getSessionIndex()
    {
        List<String> result = new ArrayList<String>();
        for (Element index : SAML2XMLUtils.getChildren(element, SAML2XMLUtils.SAMLP_NS, "SessionIndex")) {
            // Text is kept as it is, without trimming.
            result.add(index.getTextContent());
        }
        return result;
    }

    public SAML2NameID getNameID()
    {
        return nameID;
    }

    public SAML2EncryptedNameID getEncryptedNameID()
    {
        Element encrypted = SAML2XMLUtils.getChild(element, SAML2XMLUtils.SAML_NS, "EncryptedID");
        // Builds a new wrapper on each call.
        return encrypted == null ? null : new SAML2EncryptedNameIDImpl(encrypted);
    }
}
