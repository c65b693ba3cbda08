package com.sap.security.saml2.cfg.metadata;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignatureManager;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.w3c.dom.Element;

/**
 * Turns the local providers' configuration into SAML 2.0 metadata: an EntityDescriptor named after
 * the local provider, with the role descriptors the mode asks for, each with its certificates and
 * its endpoints at the locations {@link SAML2EndpointURL} gives.
 */
public final class SAML2MetadataGenerator {
    private static final SAML2MetadataGenerator INSTANCE = new SAML2MetadataGenerator();
    private static final String MD_NS = "urn:oasis:names:tc:SAML:2.0:metadata";

    private SAML2MetadataGenerator() {
    }

    /**
     * Returns the generator.
     */
    public static SAML2MetadataGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the metadata of the local providers, with an enveloped signature (SHA-256) made with
     * the private key when it is not null; the certificate, if given, goes into the signature.
     *
     * @throws SAML2ConfigurationException if a certificate cannot be read or the metadata cannot
     *             be built or signed
     */
    public String generateMetadata(SAML2LocalProvidersConfig config, SAML2EndpointURL url, PrivateKey privateKey,
            Certificate certificate, SAML2MetadataMode mode) throws SAML2ConfigurationException {
        try {
            Element entity = SAML2XMLUtils.parse("<md:EntityDescriptor xmlns:md=\"" + MD_NS + "\" xmlns:ds=\""
                    + SAML2XMLUtils.DS_NS + "\"/>");
            entity.setAttributeNS(null, "ID", "_" + SAML2Utils.byteArrayToHEXString(SAML2Utils.generateUUID(16)));
            entity.setAttributeNS(null, "entityID", config.getLocalProvider().getName());
            if (mode != SAML2MetadataMode.SERVICE_PROVIDER) {
                Element idp = addRole(entity, "md:IDPSSODescriptor", config.getLocalIdP(),
                        url.getLocation(SAML2EndpointURL.IDP_ARS), url.getLocation(SAML2EndpointURL.IDP_SLO));
                String sso = url.getLocation(SAML2EndpointURL.IDP_SSO);
                addEndpoint(idp, "md:SingleSignOnService", SAML2Binding.HTTP_REDIRECT_BINDING, sso, -1);
                addEndpoint(idp, "md:SingleSignOnService", SAML2Binding.HTTP_POST_BINDING, sso, -1);
            }
            if (mode != SAML2MetadataMode.IDENTITY_PROVIDER) {
                Element sp = addRole(entity, "md:SPSSODescriptor", config.getLocalSP(),
                        url.getLocation(SAML2EndpointURL.SP_ARS), url.getLocation(SAML2EndpointURL.SP_SLO));
                String acs = url.getLocation(SAML2EndpointURL.SP_ACS);
                addEndpoint(sp, "md:AssertionConsumerService", SAML2Binding.HTTP_POST_BINDING, acs, 0);
                addEndpoint(sp, "md:AssertionConsumerService", SAML2Binding.HTTP_ARTIFACT_BINDING, acs, 1);
            }
            if (privateKey != null) {
                XMLSignatureManager.sign(entity, privateKey, certificate, null);
            }
            return SAML2XMLUtils.toXML(entity);
        } catch (SAML2Exception e) {
            throw new SAML2ConfigurationException("Could not generate SAML2 metadata: " + e.getMessage(), e);
        }
    }

    /**
     * Adds a role descriptor with the provider's signing and, if configured, encryption
     * certificate, its artifact resolution service (SOAP) at ars and its single logout services
     * (HTTP-Redirect and HTTP-POST) at slo.
     */
    private static Element addRole(Element entity, String name, SAML2LocalProvider provider, String ars, String slo)
            throws SAML2ConfigurationException {
        Element role = addElement(entity, MD_NS, name);
        role.setAttributeNS(null, "protocolSupportEnumeration", SAML2XMLUtils.SAMLP_NS);
        addKeyDescriptor(role, "signing", provider.getCertificateForSignature());
        Certificate encryptionCertificate = provider.getCertificateForEncryption();
        if (encryptionCertificate != null) {
            addKeyDescriptor(role, "encryption", encryptionCertificate);
        }
        addEndpoint(role, "md:ArtifactResolutionService", SAML2Binding.SOAP_BINDING, ars, 0);
        addEndpoint(role, "md:SingleLogoutService", SAML2Binding.HTTP_REDIRECT_BINDING, slo, -1);
        addEndpoint(role, "md:SingleLogoutService", SAML2Binding.HTTP_POST_BINDING, slo, -1);
        return role;
    }

    private static void addKeyDescriptor(Element role, String use, Certificate certificate) throws SAML2ConfigurationException {
        Element keyDescriptor = addElement(role, MD_NS, "md:KeyDescriptor");
        keyDescriptor.setAttributeNS(null, "use", use);
        Element keyInfo = addElement(keyDescriptor, SAML2XMLUtils.DS_NS, "ds:KeyInfo");
        Element x509Data = addElement(keyInfo, SAML2XMLUtils.DS_NS, "ds:X509Data");
        try {
            String encoded = SAML2Utils.encodeBase64(certificate.getEncoded());
            addElement(x509Data, SAML2XMLUtils.DS_NS, "ds:X509Certificate").setTextContent(encoded);
        } catch (CertificateEncodingException e) {
            throw new SAML2ConfigurationException("Could not encode the " + use + " certificate", e);
        }
    }

    /**
     * Adds an endpoint; an index below 0 means an endpoint without index.
     */
    private static void addEndpoint(Element role, String name, SAML2Binding binding, String location, int index) {
        Element endpoint = addElement(role, MD_NS, name);
        endpoint.setAttributeNS(null, "Binding", binding.getName());
        endpoint.setAttributeNS(null, "Location", location);
        if (index >= 0) {
            endpoint.setAttributeNS(null, "index", String.valueOf(index));
        }
    }

    private static Element addElement(Element parent, String namespace, String qualifiedName) {
        Element child = parent.getOwnerDocument().createElementNS(namespace, qualifiedName);
        parent.appendChild(child);
        return child;
    }
}
