package com.sap.security.saml2.lib.xmlsecurity;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes and verifies enveloped XML signatures over a SAML 2.0 element with an ID attribute, as
 * SAML 2.0 requires: one reference to "#" and the element's ID, the enveloped-signature transform
 * and exclusive canonicalization.
 */
public final class XMLSignatureManager
{
    private XMLSignatureManager()
    {
    }

    /**
     * Signs the element and puts ds:Signature right after its Issuer child, or first if it has
     * none. The signature algorithm is rsa-sha1 for the SHA-1 digest and rsa-sha256 otherwise.
     *
     * @param certificate put into the signature's KeyInfo; null for none
     * @param digestMethod the digest method URI; null for SHA-256
     * @throws SAML2Exception if the element has no ID or cannot be signed
     */
    public static void sign(Element element, PrivateKey privateKey, Certificate certificate, String digestMethod)
            throws SAML2Exception
    {
        String id = getID(element);
        String digest = digestMethod == null ? DigestMethod.SHA256 : digestMethod;
        try {
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            List<Transform> transforms = new ArrayList<Transform>();
            transforms.add(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
            transforms.add(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
            Reference reference = factory.newReference("#" + id, factory.newDigestMethod(digest, null), transforms,
                    null, null);
            String signatureMethod = DigestMethod.SHA1.equals(digest) ? SignatureMethod.RSA_SHA1
                    : SignatureMethod.RSA_SHA256;
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(signatureMethod, null), Collections.singletonList(reference));
            KeyInfo keyInfo = null;
            if (certificate instanceof X509Certificate) {
                KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
                keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(Collections
                        .singletonList(certificate))));
            }
            Element issuer = SAML2XMLUtils.getChild(element, SAML2XMLUtils.SAML_NS, "Issuer");
            Node nextSibling = issuer != null ? issuer.getNextSibling() : element.getFirstChild();
            DOMSignContext context = nextSibling == null ? new DOMSignContext(privateKey, element)
                    : new DOMSignContext(privateKey, element, nextSibling);
            context.setDefaultNamespacePrefix("ds");
            context.setIdAttributeNS(element, null, "ID");
            factory.newXMLSignature(signedInfo, keyInfo).sign(context);
        } catch (Exception e) {
            throw new SAML2Exception("Cannot sign " + element.getLocalName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Verifies the enveloped signature of the element against the certificate's public key.
     *
     * @throws SAML2Exception if the element is not signed, its signature does not reference the
     *             element itself or does not verify
     */
    public static void verify(Element element, Certificate certificate) throws SAML2Exception
    {
        String id = getID(element);
        Element signatureElement = SAML2XMLUtils.getChild(element, SAML2XMLUtils.DS_NS, "Signature");
        if (signatureElement == null) {
            throw new SAML2Exception(element.getLocalName() + " " + id + " is not signed");
        }
        boolean valid;
        try {
            DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signatureElement);
            context.setIdAttributeNS(element, null, "ID");
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            List<?> references = signature.getSignedInfo().getReferences();
            if (references.size() != 1 || !("#" + id).equals(((Reference) references.get(0)).getURI())) {
                throw new SAML2Exception("The signature of " + element.getLocalName() + " " + id
                        + " does not reference the element itself");
            }
            valid = signature.validate(context);
        } catch (SAML2Exception e) {
            throw e;
        } catch (Exception e) {
            throw new SAML2Exception("Cannot verify the signature of " + element.getLocalName() + " " + id + ": "
                    + e.getMessage(), e);
        }
        if (!valid) {
            throw new SAML2Exception("The signature of " + element.getLocalName() + " " + id + " does not verify");
        }
    }

    private static String getID(Element element) throws SAML2Exception
    {
        String id = SAML2XMLUtils.getAttribute(element, "ID");
        if (id == null || id.length() == 0) {
            throw new SAML2Exception(element.getLocalName() + " has no ID");
        }
        return id;
    }
}
