/*
 * Checks the SAML 2.0 metadata that the sample configuration's local providers produce. It covers
 * an unsigned entity descriptor with both provider roles, a signed one with only the SP role, and
 * a refusal to sign when no keystore view is configured. Setup installs a fresh sample copy, reads
 * its local providers and loads the SP certificate from the copied PKCS#12 keystore. Tests compare
 * that certificate with the ones embedded in the metadata, and use it to verify the signature.
 */
package com.sap.security.saml2.cfg.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.SampleConfiguration;
import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignatureManager;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The metadata of the sample configuration's local providers, as SAML2LocalProvidersConfigImpl
 * obtains it.
 */
public class SAML2MetadataGeneratorTest {
    private static final String MD_NS = "urn:oasis:names:tc:SAML:2.0:metadata";
    /**
     * Endpoint locations in the metadata are built from this base URL, port included, plus a role
     * and service path. For example, the SP's ACS comes out as this URL followed by /sp/acs.
     */
    private static final SAML2EndpointURL URL = new SAML2EndpointURL("https://sp.example.com:443/saml2");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SAML2LocalProvidersConfig localProviders;
    private Certificate spCertificate;

    @Before
    public void installSample() throws Exception {
        SampleConfiguration.install(folder.getRoot());
        localProviders = SAML2CfgFactory.getSAML2GlobalConfig().getDefaultSAML2Configuration().getLocalProvidersConfiguration();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(new File(folder.getRoot(), "saml2.p12"));
        try {
            keyStore.load(in, "changeit".toCharArray());
        } finally {
            in.close();
        }
        // The assertions expect this one certificate in both role descriptors, for both signing
        // and encryption.
        spCertificate = keyStore.getCertificate("sp");
    }

    @After
    public void forgetSample() {
        System.clearProperty("saml2.cfg.file");
    }

    @Test
    public void unsignedMetadataNamesProviderRolesCertificatesAndEndpoints() throws Exception {
        // With a null key and certificate, the metadata comes back unsigned: the document holds no
        // ds:Signature element.
        Element entity = SAML2XMLUtils.parse(localProviders.obtainMetadata(URL, (PrivateKey) null, (Certificate) null,
                SAML2MetadataMode.IDENTITY_AND_SERVICE_PROVIDERS));
        assertTrue(SAML2XMLUtils.isElement(entity, MD_NS, "EntityDescriptor"));
        assertEquals("https://sp.example.com", entity.getAttribute("entityID"));
        assertEquals(0, entity.getElementsByTagNameNS(SAML2XMLUtils.DS_NS, "Signature").getLength());

        String certificate = SAML2Utils.encodeBase64(spCertificate.getEncoded());
        // Each role descriptor must name the SAML 2.0 protocol and hold two KeyDescriptors,
        // signing first and encryption second, each carrying the SP certificate in Base64.
        for (String role : new String[] { "SPSSODescriptor", "IDPSSODescriptor" }) {
            Element descriptor = SAML2XMLUtils.getChild(entity, MD_NS, role);
            assertEquals(SAML2XMLUtils.SAMLP_NS, descriptor.getAttribute("protocolSupportEnumeration"));
            NodeList keys = descriptor.getElementsByTagNameNS(MD_NS, "KeyDescriptor");
            assertEquals(2, keys.getLength());
            assertEquals("signing", ((Element) keys.item(0)).getAttribute("use"));
            assertEquals("encryption", ((Element) keys.item(1)).getAttribute("use"));
            NodeList certificates = descriptor.getElementsByTagNameNS(SAML2XMLUtils.DS_NS, "X509Certificate");
            assertEquals(certificate, certificates.item(0).getTextContent());
            assertEquals(certificate, certificates.item(1).getTextContent());
        }
        Element sp = SAML2XMLUtils.getChild(entity, MD_NS, "SPSSODescriptor");
        assertEquals("https://sp.example.com:443/saml2/sp/acs",
                SAML2XMLUtils.getChild(sp, MD_NS, "AssertionConsumerService").getAttribute("Location"));
        Element idp = SAML2XMLUtils.getChild(entity, MD_NS, "IDPSSODescriptor");
        assertEquals("https://sp.example.com:443/saml2/idp/sso",
                SAML2XMLUtils.getChild(idp, MD_NS, "SingleSignOnService").getAttribute("Location"));
    }

    @Test
    public void signedMetadataFromConfiguredKeyPairVerifies() throws Exception {
        // With empty strings instead of nulls, the metadata comes back signed with the configured
        // key pair. verify throws unless the signature matches the SP certificate, and
        // SERVICE_PROVIDER mode leaves out the IdP descriptor.
        Element entity = SAML2XMLUtils.parse(localProviders.obtainMetadata(URL, "", "", SAML2MetadataMode.SERVICE_PROVIDER));
        XMLSignatureManager.verify(entity, spCertificate);
        assertNull(SAML2XMLUtils.getChild(entity, MD_NS, "IDPSSODescriptor"));
    }

    @Test
    public void signingWithoutKeystoreViewIsRefused() throws Exception {
        CfgPropertySetter setter = new CfgPropertySetter();
        // sign_metadata is switched on while keystore_view is cleared through storage, so the
        // two-argument obtainMetadata has no key to sign with.
        setter.setProperty("sign_metadata", "true");
        setter.setProperty("keystore_view", (String) null);
        SAML2CfgServicesManager.getInstance().getCfgStorageInstance().write("configurations/default/local_providers/common",
                "cfg", setter);
        try {
            localProviders.obtainMetadata(URL, SAML2MetadataMode.SERVICE_PROVIDER);
            fail("signed metadata without a keystore view");
        } catch (SAML2ConfigurationException expected) {
            // The message is checked so that a configuration fault with some other cause does not
            // pass as this one.
            assertTrue(expected.getMessage().contains("there is not configured keystore view"));
        }
    }
}
