/*
 * Supplies the fixtures that the sp.sso tests share. Two RSA key pairs are generated once per JVM:
 * one for the IdP to sign with, one for the SP to decrypt with. The configuration objects are
 * dynamic proxies that answer fixed values by method name. Message builders return XML strings
 * that nest into each other, as in signed(response(assertion())). Then signed, encrypted,
 * encryptedInPlace and redirectQuery parse, change and serialize those strings with the IdP's or
 * the SP's keys.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignatureManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.XMLConstants;

import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Test data: the local SP and trusted IdP as small proxies over their interfaces, keys, and SAML
 * 2.0 messages built as XML, signed by the IdP and encrypted for the SP.
 */
final class TestMessages
{
    static final String SP = "https://sp.example.com";

    static final String IDP = "https://idp.example.com";

    static final String ACS = "https://sp.example.com/acs";

    /**
     * The key pairs must be declared above LOCAL_SP, TRUSTED_IDP and CONFIG. Static fields
     * initialize in textual order, and those proxies take the keys when they are created.
     */
    static final KeyPair IDP_KEYS = rsa();

    static final KeyPair SP_KEYS = rsa();

    /**
     * Clock skew tolerance is 180 seconds and both SSO flavors are on. The SP's private key
     * decrypts whatever encrypt wraps for its public key.
     */
    static final SAML2LocalSP LOCAL_SP = config(SAML2LocalSP.class, "getName", SP, "getClockSkewToleranceInSeconds",
            180, "isSPInitiatedSSOEnabled", true, "isIdPInitiatedSSOEnabled", true, "getPrivateKeyForEncryption",
            SP_KEYS.getPrivate());

    /**
     * ALWAYS for both signature options makes the services refuse unsigned responses and unsigned
     * logout messages from this IdP.
     */
    static final SAML2TrustedIdP TRUSTED_IDP = config(SAML2TrustedIdP.class, "getName", IDP,
            "getCertificateForSignature", certificate(IDP_KEYS.getPublic()), "isToRequireSignedAuthnResponses",
            SignatureOption.ALWAYS, "isToRequireSignedSingleLogoutMessages", SignatureOption.ALWAYS);

    static final SAML2SPConfiguration CONFIG = config(SAML2SPConfiguration.class, "getLocalSP", LOCAL_SP,
            "getTrustedIdP", TRUSTED_IDP);

    private TestMessages()
    {
    }

    /**
     * Returns an implementation of the interface whose methods answer the given values by name,
     * and null, false or 0 otherwise.
     */
    static <T> T config(Class<T> type, Object... namesAndValues)
    {
        final Map<String, Object> values = new HashMap<String, Object>();
        // Even positions are method names and odd positions are their values. An odd count of
        // arguments throws ArrayIndexOutOfBoundsException, and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        // A stored value wins even when it is null.
                        if (values.containsKey(method.getName())) {
                            return values.get(method.getName());
                        }
                        Class<?> result = method.getReturnType();
                        // Methods not named get false for boolean, 0 for int, "test " plus the
                        // getName value for toString, and null otherwise. So equals answers false
                        // and hashCode 0 unless they are named. A method returning another
                        // primitive type, such as long, fails on the null.
                        return result == boolean.class ? Boolean.FALSE : result == int.class ? Integer.valueOf(0)
                                : "toString".equals(method.getName()) ? "test " + values.get("getName") : null;
                    }
                }));
    }

    private static KeyPair rsa()
    {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Uses 2048-bit keys. The checked exception is rethrown unchecked because this runs
            // inside static field initializers.
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A certificate that carries only the public key, which is all signature checks read.
     */
    private static Certificate certificate(final PublicKey key)
    {
        // getEncoded returns the encoding of the public key, not that of an X.509 certificate.
        return new Certificate("X.509") {
            public PublicKey getPublicKey()
            {
                return key;
            }

            public byte[] getEncoded()
            {
                return key.getEncoded();
            }

            public void verify(PublicKey publicKey)
            {
            }

            public void verify(PublicKey publicKey, String provider)
            {
            }

            public String toString()
            {
                return "test certificate";
            }
        };
    }

    static String id()
    {
        // The underscore keeps the ID a valid XML name, since a UUID may begin with a digit.
        return "_" + UUID.randomUUID();
    }

    static String time(int secondsFromNow)
    {
        // Multiplying by 1000L keeps the arithmetic in long; -3600, for example, gives one hour
        // before now, formatted by SAML2XMLUtils.
        return SAML2XMLUtils.formatDateTime(new Date(System.currentTimeMillis() + secondsFromNow * 1000L));
    }

    /**
     * An assertion by the IdP for the subject (a NameID or EncryptedID element), valid until the
     * given number of seconds from now, with audience, bearer confirmation, authn statement and
     * a mail attribute.
     */
    static String assertion(String subject, int validSeconds, String audience)
    {
        // NotBefore lies 60 seconds in the past, and Conditions and SubjectConfirmationData share
        // one NotOnOrAfter. Recipient is ACS and the SessionIndex is fixed at s-1. The xs and xsi
        // declarations serve the attribute value's xsi:type.
        return "<saml:Assertion xmlns:saml=\"" + SAML2XMLUtils.SAML_NS + "\" "
                + "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "ID=\"" + id() + "\" Version=\"2.0\" IssueInstant=\"" + time(0) + "\"><saml:Issuer>" + IDP
                + "</saml:Issuer><saml:Subject>" + subject + "<saml:SubjectConfirmation "
                + "Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData NotOnOrAfter=\""
                + time(validSeconds) + "\" Recipient=\"" + ACS + "\"/></saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + time(-60) + "\" NotOnOrAfter=\"" + time(validSeconds)
                + "\"><saml:AudienceRestriction><saml:Audience>" + audience + "</saml:Audience>"
                + "</saml:AudienceRestriction></saml:Conditions><saml:AuthnStatement AuthnInstant=\"" + time(0)
                + "\" SessionIndex=\"s-1\"><saml:AuthnContext><saml:AuthnContextClassRef>"
                + "urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext>"
                + "</saml:AuthnStatement><saml:AttributeStatement><saml:Attribute Name=\"mail\"><saml:AttributeValue "
                + "xsi:type=\"xs:string\">alice@example.com</saml:AttributeValue></saml:Attribute>"
                + "</saml:AttributeStatement></saml:Assertion>";
    }

    static String assertion()
    {
        return assertion(nameID(), 300, SP);
    }

    static String nameID()
    {
        // The NameID declares the saml namespace itself, so it parses on its own when encrypted
        // into an EncryptedID.
        return "<saml:NameID xmlns:saml=\"" + SAML2XMLUtils.SAML_NS + "\">alice</saml:NameID>";
    }

    /**
     * A protocol message by the IdP with the given attributes and content after the Issuer.
     */
    static String message(String name, String attributes, String content)
    {
        // attributes is inserted verbatim after IssueInstant, so it must begin with a space;
        // content follows the Issuer.
        return "<samlp:" + name + " xmlns:samlp=\"" + SAML2XMLUtils.SAMLP_NS + "\" xmlns:saml=\""
                + SAML2XMLUtils.SAML_NS + "\" ID=\"" + id() + "\" Version=\"2.0\" IssueInstant=\"" + time(0) + "\""
                + attributes + "><saml:Issuer>" + IDP + "</saml:Issuer>" + content + "</samlp:" + name + ">";
    }

    static String status(String code, String secondLevelCode, String message)
    {
        // A null second-level code or message leaves that element out; the second-level StatusCode
        // nests inside the top-level one.
        return "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:" + code + "\">"
                + (secondLevelCode == null ? "" : "<samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:"
                        + secondLevelCode + "\"/>") + "</samlp:StatusCode>"
                + (message == null ? "" : "<samlp:StatusMessage>" + message + "</samlp:StatusMessage>")
                + "</samlp:Status>";
    }

    static String response(String assertions)
    {
        // Destination equals ACS and the status is a plain Success; the assertions follow the
        // status.
        return message("Response", " Destination=\"" + ACS + "\"", status("Success", null, null) + assertions);
    }

    /**
     * Signs the XML's root element with the IdP's key.
     */
    static String signed(String xml) throws Exception
    {
        Element element = SAML2XMLUtils.parse(xml);
        XMLSignatureManager.sign(element, IDP_KEYS.getPrivate(), null, null);
        return SAML2XMLUtils.toXML(element);
    }

    /**
     * Encrypts the XML for the SP into the wrapper element (EncryptedAssertion, EncryptedID). With
     * keyInKeyInfo the AES-CBC key is RSA-OAEP-wrapped inside the EncryptedData, otherwise the
     * AES-GCM key is RSA-1.5-wrapped beside it.
     */
    static String encrypted(String xml, String wrapper, boolean keyInKeyInfo) throws Exception
    {
        Element element = SAML2XMLUtils.parse(xml);
        Document document = element.getOwnerDocument();
        // Here the element is the document's root, so encrypt replaces the root itself with the
        // wrapper element.
        encrypt(element, wrapper, keyInKeyInfo);
        // createElementNS gives the wrapper the saml prefix but no declaration attribute, so one
        // is set here for the serialized text.
        document.getDocumentElement().setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:saml",
                SAML2XMLUtils.SAML_NS);
        return SAML2XMLUtils.toXML(document.getDocumentElement());
    }

    /**
     * Encrypts the first SAML element of that name inside the XML in place, as XMLCipher does in the
     * document: the encrypted text uses the prefixes that its ancestors declare.
     */
    static String encryptedInPlace(String xml, String localName, String wrapper) throws Exception
    {
        Element root = SAML2XMLUtils.parse(xml);
        // Only the first matching element is encrypted. If none matches, item(0) is null and
        // encrypt fails with a NullPointerException.
        encrypt((Element) root.getElementsByTagNameNS(SAML2XMLUtils.SAML_NS, localName).item(0), wrapper, true);
        return SAML2XMLUtils.toXML(root);
    }

    private static void encrypt(Element element, String wrapper, boolean keyInKeyInfo) throws Exception
    {
        // Santuario must be initialized before any XMLCipher is used.
        org.apache.xml.security.Init.init();
        Document document = element.getOwnerDocument();
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // Each call makes a fresh 128-bit AES key, which is wrapped below with the SP's public RSA
        // key.
        generator.init(128);
        SecretKey key = generator.generateKey();
        XMLCipher keyCipher = XMLCipher.getInstance(keyInKeyInfo ? XMLCipher.RSA_OAEP : XMLCipher.RSA_v1dot5);
        keyCipher.init(XMLCipher.WRAP_MODE, SP_KEYS.getPublic());
        EncryptedKey encryptedKey = keyCipher.encryptKey(document, key);
        XMLCipher cipher = XMLCipher.getInstance(keyInKeyInfo ? XMLCipher.AES_128 : XMLCipher.AES_128_GCM);
        cipher.init(XMLCipher.ENCRYPT_MODE, key);
        // With keyInKeyInfo the EncryptedKey goes inside the EncryptedData's KeyInfo. Otherwise it
        // is appended after the EncryptedData as a sibling inside the wrapper.
        if (keyInKeyInfo) {
            KeyInfo keyInfo = new KeyInfo(document);
            keyInfo.add(encryptedKey);
            cipher.getEncryptedData().setKeyInfo(keyInfo);
        }
        Element holder = document.createElementNS(SAML2XMLUtils.SAML_NS, "saml:" + wrapper);
        holder.appendChild(cipher.martial(document, cipher.encryptData(document, element)));
        if (!keyInKeyInfo) {
            holder.appendChild(keyCipher.martial(document, encryptedKey));
        }
        // The wrapper takes the element's place in its parent at the same position.
        element.getParentNode().replaceChild(holder, element);
    }

    /**
     * The HTTP-Redirect query for the message, signed with rsa-sha256 by the IdP.
     */
    static String redirectQuery(String xml) throws Exception
    {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // nowrap true gives raw DEFLATE with no zlib header or checksum, the form the
        // HTTP-Redirect binding carries.
        DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.close();
        // The three parameters are joined in this order and signed as exactly these bytes.
        // RelayState /app?x=1 becomes %2Fapp%3Fx%3D1, and any later change to the text breaks the
        // signature.
        String query = "SAMLRequest=" + encode(Base64.getEncoder().encodeToString(deflated.toByteArray()))
                + "&RelayState=" + encode("/app?x=1") + "&SigAlg="
                + encode("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(IDP_KEYS.getPrivate());
        signature.update(query.getBytes(StandardCharsets.UTF_8));
        // The Signature parameter is appended last and is not part of the signed text.
        return query + "&Signature=" + encode(Base64.getEncoder().encodeToString(signature.sign()));
    }

    private static String encode(String value)
    {
        // Also encodes the Base64 characters +, / and = as %2B, %2F and %3D.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
