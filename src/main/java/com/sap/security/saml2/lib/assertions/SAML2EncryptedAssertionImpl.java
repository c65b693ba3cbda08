/*
 * Holds a saml:EncryptedAssertion element and turns it into a readable assertion on request.
 * decrypt passes the element and the private key to the XML encryption instance, naming
 * saml:Assertion as the expected result. The JAXB data factory then reads that element.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2DataFactoryJxb;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.xmlsecurity.XMLEncryptionManager;

import java.security.PrivateKey;

import org.w3c.dom.Element;

/**
 * A saml:EncryptedAssertion, decrypted with the recipient's private key.
 */
public class SAML2EncryptedAssertionImpl implements SAML2EncryptedAssertion
{
    private final Element element;

    /**
     * Wraps the EncryptedAssertion element.
     */
    public SAML2EncryptedAssertionImpl(Element element)
    {
        this.element = element;
    }

    public SAML2Assertion decrypt(PrivateKey privateKey) throws SAML2Exception
    {
        // Nothing is cached, so each call decrypts the element again with the key it is given.
        Element assertion = XMLEncryptionManager.getXMLEncryptionInstance().decryptElement(element, privateKey,
                SAML2XMLUtils.SAML_NS, "Assertion");
        // The new assertion keeps the decrypted element, which its signature check and XML text
        // then come from.
        return SAML2DataFactoryJxb.getInstance().createSAML2Assertion(assertion);
    }
}
