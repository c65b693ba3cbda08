package com.sap.security.saml2.lib.xmlsecurity;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;

import java.security.Key;
import java.security.PrivateKey;

import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Decrypts XML Encryption content with Santuario's XMLCipher: the EncryptedKey (RSA-OAEP or RSA
 * 1.5) is unwrapped with the recipient's private key, and the EncryptedData (AES-CBC or AES-GCM)
 * decrypted with the key it gives.
 */
public final class XMLEncryptionManager
{
    private static final XMLEncryptionManager INSTANCE;

    static {
        org.apache.xml.security.Init.init();
        INSTANCE = new XMLEncryptionManager();
    }

    private XMLEncryptionManager()
    {
    }

    public static XMLEncryptionManager getXMLEncryptionInstance()
    {
        return INSTANCE;
    }

    /**
     * Decrypts an xenc:EncryptedData, or an element that holds one, such as EncryptedAssertion,
     * EncryptedID or EncryptedAttribute. The EncryptedKey is taken from the EncryptedData's
     * KeyInfo or, failing that, from the holding element. The input is left unchanged.
     *
     * @return the root element of the decrypted content, in a new document
     * @throws SAML2Exception if there is nothing to decrypt or it cannot be decrypted or parsed
     */
    public Node decrypt(Element encryptedElement, PrivateKey privateKey) throws SAML2Exception
    {
        Element encryptedData = SAML2XMLUtils.isElement(encryptedElement, SAML2XMLUtils.XENC_NS, "EncryptedData")
                ? encryptedElement : SAML2XMLUtils.getChild(encryptedElement, SAML2XMLUtils.XENC_NS, "EncryptedData");
        if (encryptedData == null) {
            throw new SAML2Exception("No EncryptedData in " + encryptedElement.getLocalName());
        }
        Element encryptedKey = SAML2XMLUtils.getChild(
                SAML2XMLUtils.getChild(encryptedData, SAML2XMLUtils.DS_NS, "KeyInfo"), SAML2XMLUtils.XENC_NS,
                "EncryptedKey");
        if (encryptedKey == null) {
            encryptedKey = SAML2XMLUtils.getChild(encryptedElement, SAML2XMLUtils.XENC_NS, "EncryptedKey");
        }
        if (encryptedKey == null) {
            throw new SAML2Exception("No EncryptedKey for " + encryptedElement.getLocalName());
        }
        byte[] plain;
        try {
            String algorithm = SAML2XMLUtils.getAttribute(
                    SAML2XMLUtils.getChild(encryptedData, SAML2XMLUtils.XENC_NS, "EncryptionMethod"), "Algorithm");
            XMLCipher keyCipher = XMLCipher.getInstance();
            keyCipher.init(XMLCipher.UNWRAP_MODE, privateKey);
            Key key = keyCipher.decryptKey(keyCipher.loadEncryptedKey(encryptedKey.getOwnerDocument(), encryptedKey),
                    algorithm);
            XMLCipher dataCipher = XMLCipher.getInstance();
            dataCipher.init(XMLCipher.DECRYPT_MODE, key);
            plain = dataCipher.decryptToByteArray(encryptedData);
        } catch (Exception e) {
            throw new SAML2Exception("Cannot decrypt " + encryptedElement.getLocalName() + ": " + e.getMessage(), e);
        }
        return SAML2XMLUtils.parse(plain);
    }

    /**
     * Decrypts as decrypt(Element, PrivateKey) does and checks that the result is the expected
     * element.
     *
     * @throws SAML2Exception if it cannot be decrypted or is another element
     */
    public Element decryptElement(Element encryptedElement, PrivateKey privateKey, String namespace, String localName)
            throws SAML2Exception
    {
        Node node = decrypt(encryptedElement, privateKey);
        if (!SAML2XMLUtils.isElement(node, namespace, localName)) {
            throw new SAML2Exception(encryptedElement.getLocalName() + " does not hold a " + localName);
        }
        return (Element) node;
    }
}
