/*
 * Holds a saml:EncryptedID element, such as the one SAML2AssertionJxbImpl finds in a subject, and
 * decrypts it on request. The element and private key go to the XML encryption instance, naming
 * saml:NameID as the expected result, and the decrypted element is unmarshalled.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.jaxb.assertion.NameIDType;
import com.sap.security.saml2.lib.xmlsecurity.XMLEncryptionManager;

import java.security.PrivateKey;

import org.w3c.dom.Element;

/**
 * A saml:EncryptedID holding a NameID, decrypted with the recipient's private key.
 */
public class SAML2EncryptedNameIDImpl implements SAML2EncryptedNameID
{
    private final Element element;

    /**
     * Wraps the EncryptedID element.
     */
    public SAML2EncryptedNameIDImpl(Element element)
    {
        this.element = element;
    }

    public SAML2NameID decrypt(PrivateKey privateKey) throws SAML2Exception
    {
        // Nothing is cached, so every call decrypts the element again with the key passed in.
        Element nameID = XMLEncryptionManager.getXMLEncryptionInstance().decryptElement(element, privateKey,
                SAML2XMLUtils.SAML_NS, "NameID");
        // The JAXB NameIDType read from the decrypted element is returned directly as the
        // SAML2NameID.
        return SAML2JAXBUtils.unmarshal(nameID, NameIDType.class);
    }
}
