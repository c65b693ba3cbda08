package com.sap.security.saml2.lib.xmlsecurity;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PrivateKey;
import java.util.HashSet;
import java.util.Set;

import javax.xml.XMLConstants;

import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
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
     * @return the root element of the decrypted content, in a new document under a wrapper element
     *         that declares the namespaces in scope at the EncryptedData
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
        return parseInContext(plain, encryptedData);
    }

    /**
     * Parses decrypted content as XML Encryption reads it, in the context of the EncryptedData's
     * parent: inside a wrapper element that declares the namespaces in scope there.
     */
    private static Node parseInContext(byte[] plain, Element encryptedData) throws SAML2Exception
    {
        StringBuilder start = new StringBuilder("<wrapper");
        Set<String> declared = new HashSet<String>();
        for (Node node = encryptedData.getParentNode(); node instanceof Element; node = node.getParentNode()) {
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())
                        && declared.add(attribute.getNodeName())) {
                    start.append(' ').append(attribute.getNodeName()).append("=\"").append(attribute.getNodeValue()
                            .replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
                }
            }
        }
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        xml.writeBytes(start.append('>').toString().getBytes(StandardCharsets.UTF_8));
        xml.writeBytes(plain);
        xml.writeBytes("</wrapper>".getBytes(StandardCharsets.UTF_8));
        Node content = SAML2XMLUtils.parse(xml.toByteArray()).getFirstChild();
        while (content != null && content.getNodeType() != Node.ELEMENT_NODE) {
            content = content.getNextSibling();
        }
        if (content == null) {
            throw new SAML2Exception("The decrypted content holds no element");
        }
        return content;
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
