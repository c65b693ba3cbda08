/*
 * Holds a saml:EncryptedAttribute element and decrypts it on request. The element and private key
 * go to the XML encryption instance, naming saml:Attribute as the expected result, and the
 * decrypted element is unmarshalled into the attribute.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;
import com.sap.security.saml2.lib.jaxb.assertion.AttributeType;
import com.sap.security.saml2.lib.xmlsecurity.XMLEncryptionManager;

import java.security.PrivateKey;

import org.w3c.dom.Element;

/**
 * A saml:EncryptedAttribute, decrypted with the recipient's private key.
 */
public class SAML2EncryptedAttributeImpl implements SAML2EncryptedAttribute
{
    private final Element element;

    /**
     * Wraps the EncryptedAttribute element.
     */
    public SAML2EncryptedAttributeImpl(Element element)
    {
        this.element = element;
    }

    public SAML2Attribute decrypt(PrivateKey privateKey) throws SAML2Exception
    {
        // No result is cached, so each call decrypts the element again with the key given.
        Element attribute = XMLEncryptionManager.getXMLEncryptionInstance().decryptElement(element, privateKey,
                SAML2XMLUtils.SAML_NS, "Attribute");
        // The JAXB AttributeType read from the decrypted element serves directly as the
        // SAML2Attribute; this wrapper does not hold the decrypted element.
        return SAML2JAXBUtils.unmarshal(attribute, AttributeType.class);
    }
}
