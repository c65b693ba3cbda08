package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.jaxb.assertion.NameIDType;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignatureManager;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * The DOM, reading and signing that all SAML 2.0 protocol messages share. A message keeps its DOM
 * element and reads its values from it.
 */
public abstract class SAML2ProtocolTokenBase implements SAML2ProtocolToken
{
    /**
     * The message's root element.
     */
    protected final Element element;

    /**
     * The Issuer read from the element, or null.
     */
    protected SAML2NameID issuer;

    private boolean parentSignatureVerified;

    private String parentTokenId;

    private boolean signedOnBindingLevel;

    private String digestAlgorithm;

    /**
     * Reads the message from its root element.
     *
     * @throws SAML2Exception if its Issuer cannot be read
     */
    protected SAML2ProtocolTokenBase(Element element) throws SAML2Exception
    {
        this.element = element;
        this.issuer = readNameID(SAML2XMLUtils.getChild(element, SAML2XMLUtils.SAML_NS, "Issuer"));
    }

    /**
     * Reads a NameID or Issuer element, or returns null for null.
     *
     * @throws SAML2Exception if it cannot be read
     */
    protected static SAML2NameID readNameID(Element nameID) throws SAML2Exception
    {
        return nameID == null ? null : SAML2JAXBUtils.unmarshal(nameID, NameIDType.class);
    }

    /**
     * Returns the message's root element.
     */
    public Element getElement()
    {
        return element;
    }

    /**
     * Checks that the message has the ID, Version and IssueInstant the schema requires.
     *
     * @throws SAML2Exception if one is missing or the IssueInstant is not an xs:dateTime
     */
    public void parse() throws SAML2Exception
    {
        if (getID() == null || getVersion() == null || SAML2XMLUtils.getAttribute(element, "IssueInstant") == null) {
            throw new SAML2Exception(element.getLocalName() + " lacks ID, Version or IssueInstant");
        }
        if (getIssueInstant() == null) {
            throw new SAML2Exception(element.getLocalName() + " has an invalid IssueInstant");
        }
    }

    public String getID()
    {
        return SAML2XMLUtils.getAttribute(element, "ID");
    }

    public String getVersion()
    {
        return SAML2XMLUtils.getAttribute(element, "Version");
    }

    /**
     * Returns the IssueInstant, or null if it is absent or not an xs:dateTime.
     */
    public Date getIssueInstant()
    {
        try {
            return SAML2XMLUtils.parseDateTime(SAML2XMLUtils.getAttribute(element, "IssueInstant"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getDestination()
    {
        return SAML2XMLUtils.getAttribute(element, "Destination");
    }

    public SAML2NameID getIssuer()
    {
        return issuer;
    }

    public boolean isSigned()
    {
        return SAML2XMLUtils.getChild(element, SAML2XMLUtils.DS_NS, "Signature") != null;
    }

    public String getXMLRepresentation()
    {
        return SAML2XMLUtils.toXML(element);
    }

    public boolean isParentSAML2TokenSignatureVerified()
    {
        return parentSignatureVerified;
    }

    public void setParentSAML2TokenSignatureVerified(boolean verified)
    {
        this.parentSignatureVerified = verified;
    }

    /**
     * Returns the ID of the message that carried this one, or null.
     */
    public String getParentTokenId()
    {
        return parentTokenId;
    }

    public void setParentTokenId(String parentTokenId)
    {
        this.parentTokenId = parentTokenId;
    }

    /**
     * Returns true if the message came by HTTP-Redirect with a signature in the query.
     */
    public boolean isSignedOnBindingLevel()
    {
        return signedOnBindingLevel;
    }

    /**
     * Marks the message as signed in the HTTP-Redirect query it came in.
     */
    public void setSignedOnBindingLevel(boolean signed)
    {
        this.signedOnBindingLevel = signed;
    }

    /**
     * Sets the digest method URI that sign() uses; SHA-256 if none is set.
     */
    public void setDigestAlgorithm(String digestAlgorithm)
    {
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * Signs the message with an enveloped signature that holds the certificate.
     *
     * @throws SAML2Exception if it cannot be signed
     */
    public void sign(PrivateKey privateKey, Certificate certificate) throws SAML2Exception
    {
        XMLSignatureManager.sign(element, privateKey, certificate, digestAlgorithm);
    }

    /**
     * Signs the message with an enveloped signature without a certificate.
     *
     * @throws SAML2Exception if it cannot be signed
     */
    public void sign(PrivateKey privateKey) throws SAML2Exception
    {
        sign(privateKey, null);
    }

    public String toString()
    {
        return element.getLocalName() + " " + getID();
    }
}
