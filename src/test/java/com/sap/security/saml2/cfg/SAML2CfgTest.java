/*
 * Exercises the SAML 2.0 configuration API against a writable copy of the sample configuration.
 * Before each test, the fixture installs a fresh copy and reads the global configuration, its
 * default configuration and that configuration's local providers. Each test then changes settings,
 * either through the modifiable wrapper classes or directly through the shared configuration
 * storage, and checks that the read-side objects report the change. The later tests check
 * refusals: duplicate provider names, missing certificates or keystore views, bad endpoints and a
 * malformed file line. After each test the fixture clears the saml2.cfg.file property that the
 * install step sets.
 */
package com.sap.security.saml2.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCWriter;
import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgStorage;
import com.sap.security.saml2.cfg.interfaces.write.SAML2EndpointSetter;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatEmailTrustedSPImpl;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the configuration, each on a fresh copy of the sample configuration, then the rules
 * they rest on.
 */
public class SAML2CfgTest {
    /**
     * The endpoint test asserts that no trusted SP of this name exists after its refused writes,
     * so the sample cannot define one. A provider created under this name therefore never clashes
     * with the sample's own providers.
     */
    private static final String SP2 = "https://sp2.example.com";

    /**
     * Each test gets a new folder, and the copied sample is deleted with it, so writes made in one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File cfgFile;
    private SAML2GlobalConfigImpl global;
    private SAML2ConfigImpl config;
    private SAML2LocalProvidersConfigImpl localProviders;
    /**
     * Tests write through this storage to set single properties on a node and sheet, bypassing the
     * modifiable wrapper classes.
     */
    private final SAML2CfgStorage storage = SAML2CfgServicesManager.getInstance().getCfgStorageInstance();

    @Before
    public void readSample() throws Exception {
        // The install must come first, because the factory reads the file named by saml2.cfg.file.
        // The last test shows that pointing the property elsewhere yields a new global object.
        cfgFile = SampleConfiguration.install(folder.getRoot());
        global = SAML2CfgFactory.getSAML2GlobalConfig();
        // The casts give access to setters and getCfgPath, which the interfaces these getters
        // return do not offer.
        config = (SAML2ConfigImpl) global.getDefaultSAML2Configuration();
        localProviders = (SAML2LocalProvidersConfigImpl) config.getLocalProvidersConfiguration();
    }

    @After
    public void forgetSample() {
        // Without this, a later test class could read a file from a folder that no longer exists.
        System.clearProperty("saml2.cfg.file");
    }

    @Test
    public void modeAndControlFlagDecideWhichProvidersAreEnabled() throws Exception {
        // Although the sample's mode is SERVICE_PROVIDER, as another test asserts, the local SP
        // reports disabled while the functionality flag is off.
        localProviders.setSAML2FunctionalityEnabled(Boolean.FALSE);
        assertFalse(localProviders.isServiceProviderEnabled());
        localProviders.setSAML2FunctionalityEnabled(Boolean.TRUE);
        localProviders.setOperationalMode(SAML2OperationalMode.IDENTITY_AND_SERVICE_PROVIDERS);
        assertTrue(localProviders.isIdentityProviderEnabled() && localProviders.isServiceProviderEnabled());

        // A control flag of 0, written through the global settings, overrides the mode set just
        // above. The local providers then report SERVICE_PROVIDER with only the SP enabled. The
        // effective mode therefore depends on the global settings as well as the local mode field.
        SAML2ModifiableGlobalSettingsImpl settings = new SAML2ModifiableGlobalSettingsImpl(global.getGlobalSettings());
        settings.setControlFlag(Integer.valueOf(0));
        settings.write();
        assertEquals(SAML2OperationalMode.SERVICE_PROVIDER, localProviders.getOperationalMode());
        assertFalse(localProviders.isIdentityProviderEnabled());
        assertTrue(localProviders.isServiceProviderEnabled());
    }

    @Test
    public void trustedSPIsCreatedReadBackAndEdited() throws Exception {
        SAML2TrustedSPsConfigImpl trustedSPs = config.getTrustedSPsConfiguration();
        SAML2ModifiableTrustedSPImpl created = new SAML2ModifiableTrustedSPImpl(trustedSPs);
        created.setName(SP2);
        created.setEnabled(true);
        created.setSigningCertificateName("partner-sp");
        created.setDigestAlgorithm(DigestAlgorithm.SHA1);
        created.setSignArtifactResolutionMessages(SignatureOption.ALWAYS);
        // The ARS endpoint gets index 1 so that getArtifactResolutionEndpoint(1) can find it after
        // the write. The ACS endpoint is given no index.
        SAML2EndpointImpl ars = new SAML2EndpointImpl(SAML2EndpointImpl.TYPE_ARS, SAML2Binding.SOAP_BINDING, SP2 + "/ars");
        ars.setIndex(Integer.valueOf(1));
        created.setEndpoints(Arrays.<SAML2EndpointSetter> asList(ars,
                new SAML2EndpointImpl(SAML2EndpointImpl.TYPE_ACS, SAML2Binding.HTTP_POST_BINDING, SP2 + "/acs")));
        // The persistent format is set back to its own current value and the email format is
        // added. Reading back gives the formats with EMAIL before PERSISTENT, the order asserted
        // below.
        created.setNameIdFormatPersistent(created.getNameIdFormatPersistent());
        created.setNameIdFormatEmail(new SAML2NameIdFormatEmailTrustedSPImpl());
        // The new SP is stored here, after which getTrustedSP finds it by name.
        created.writeProvider();

        SAML2TrustedSPImpl trustedSP = trustedSPs.getTrustedSP(SP2);
        assertTrue(trustedSP.isEnabled());
        assertEquals(SP2 + "/ars", trustedSP.getArtifactResolutionEndpoint(1).getLocation());
        assertEquals(Arrays.asList(SAML2NameIdFormat.EMAIL, SAML2NameIdFormat.PERSISTENT), trustedSP.getNameIdFormats());
        assertEquals(DigestAlgorithm.SHA1, trustedSP.getDigestAlgorithm());
        assertEquals(SignatureOption.ALWAYS, trustedSP.isToSignArtifactResolutionMessages());
        // A certificate must be found under the signing certificate name set above, in the sample
        // keystore.
        assertNotNull(trustedSP.getCertificateForSignature());

        // A second new SP with an existing name must be refused on write, not merged with or
        // written over the first.
        SAML2ModifiableTrustedSPImpl duplicate = new SAML2ModifiableTrustedSPImpl(trustedSPs);
        duplicate.setName(SP2);
        try {
            duplicate.writeProvider();
            fail("a second trusted SP of the same name was written");
        } catch (SAML2ConfigurationException expected) {
        }

        // Wrapping an existing SP edits it in place: writeProvider returns that same instance with
        // the new values. An empty endpoint list removes the ARS endpoint, so index 1 then
        // resolves to null.
        SAML2ModifiableTrustedSPImpl edit = new SAML2ModifiableTrustedSPImpl(trustedSP);
        edit.setEnabled(false);
        edit.setEndpoints(new ArrayList<SAML2EndpointSetter>());
        assertSame(trustedSP, edit.writeProvider());
        assertFalse(trustedSP.isEnabled());
        assertNull(trustedSP.getArtifactResolutionEndpoint(1));
    }

    @Test
    public void globalAndCDCSettingsAreWrittenAndReadBack() throws Exception {
        SAML2ModifiableGlobalSettingsImpl settings = new SAML2ModifiableGlobalSettingsImpl(global.getGlobalSettings());
        settings.setVersion(Integer.valueOf(7));
        settings.setExpiredArtifactsCleanTimeoutInMinutes(Integer.valueOf(5));
        // write returns the read-side settings, which is checked for the version. The timeout is
        // checked through a fresh getGlobalSettings call, so the change is visible from the global
        // configuration too.
        assertEquals(Integer.valueOf(7), settings.write().getVersion());
        assertEquals(Integer.valueOf(5), global.getGlobalSettings().getExpiredArtifactsCleanTimeoutInMinutes());

        // The list is deliberately out of alphabetical order, and the read-back must equal it, so
        // the whitelist keeps its given order.
        List<String> urls = Arrays.asList("https://b.example.com", "https://a.example.com");
        SAML2ModifiableExternalCDCReaderImpl reader = new SAML2ModifiableExternalCDCReaderImpl(global.getExternalCDCReader());
        reader.setRedirectURLWhitelist(urls);
        assertEquals(urls, reader.write().getRedirectURLWhitelist());

        SAML2ModifiableExternalCDCWriterImpl writer = new SAML2ModifiableExternalCDCWriterImpl(global.getExternalCDCWriter());
        writer.setAdditionalIdPs(Arrays.asList("https://idp2.example.com"));
        writer.setRedirectURLWhitelist(urls);
        writer.setDomainRelaxationLevel(Integer.valueOf(1));
        writer.setCDCMaxAge(Integer.valueOf(3600));
        // All four CDC writer settings must come back unchanged from the object that write
        // returns.
        SAML2ExternalCDCWriter written = writer.write();
        assertEquals(Arrays.asList("https://idp2.example.com"), written.getAdditionalIdPs());
        assertEquals(urls, written.getRedirectURLWhitelist());
        assertEquals(Integer.valueOf(1), written.getDomainRelaxationLevel());
        assertEquals(Integer.valueOf(3600), written.getCDCMaxAge());
    }

    @Test
    public void storageChangeReachesTheLocalProviders() throws Exception {
        assertEquals(SAML2OperationalMode.SERVICE_PROVIDER, localProviders.getOperationalMode());
        CfgPropertySetter setter = new CfgPropertySetter();
        // Writing operational_mode on the "state" sheet of the local providers' node changes what
        // the already-loaded object returns, without reading the configuration again.
        setter.setProperty("operational_mode", SAML2OperationalMode.IDENTITY_PROVIDER.name());
        storage.write(localProviders.getCfgPath(), "state", setter);
        assertEquals(SAML2OperationalMode.IDENTITY_PROVIDER, localProviders.getOperationalMode());

        // The local SP's clock skew lives in the cfg sheet of the "sp" child node. The sample's
        // 120 seconds becomes 5 once the string "5" is written there.
        assertEquals(120, localProviders.getLocalSP().getClockSkewToleranceInSeconds());
        setter = new CfgPropertySetter();
        setter.setProperty("clock_skew_tolerance", "5");
        storage.write(localProviders.getCfgPath() + "/sp", SAML2CfgObject.SHEET_CFG, setter);
        assertEquals(5, localProviders.getLocalSP().getClockSkewToleranceInSeconds());
    }

    @Test
    public void missingCertificateAndKeystoreViewAreRefused() throws Exception {
        CfgPropertySetter setter = new CfgPropertySetter();
        // The trusted IdP's signing_cert is pointed at a name the keystore does not hold, so
        // reading the certificate must throw.
        setter.setProperty("signing_cert", "missing");
        storage.write("configurations/default/trusted_idps/idp", "trusted_idp", setter);
        try {
            config.getTrustedIdP("https://idp.example.com").getCertificateForSignature();
            fail("a missing certificate was read");
        } catch (SAML2ConfigurationException expected) {
        }
        setter = new CfgPropertySetter();
        // The same check for keystore_view on the "common" node: looking up the local SP's private
        // key must throw.
        setter.setProperty("keystore_view", "missing");
        storage.write(localProviders.getCfgPath() + "/common", SAML2CfgObject.SHEET_CFG, setter);
        try {
            localProviders.getLocalSP().getPrivateKeyForSignature();
            fail("a key of a missing view was read");
        } catch (SAML2ConfigurationException expected) {
        }
    }

    @Test
    public void endpointsWithoutLocationOrWithTheSameIndexAreRefused() throws Exception {
        // Two ARS endpoints share index 0.
        SAML2EndpointImpl first = new SAML2EndpointImpl(SAML2EndpointImpl.TYPE_ARS, SAML2Binding.SOAP_BINDING, SP2 + "/ars");
        first.setIndex(Integer.valueOf(0));
        SAML2EndpointImpl second = new SAML2EndpointImpl(SAML2EndpointImpl.TYPE_ARS, SAML2Binding.SOAP_BINDING, SP2 + "/ars2");
        second.setIndex(Integer.valueOf(0));
        List<List<SAML2EndpointSetter>> refused = new ArrayList<List<SAML2EndpointSetter>>();
        refused.add(Arrays.<SAML2EndpointSetter> asList(first, second));
        // An SSO endpoint has no location. Each of the two lists must make writeProvider throw.
        refused.add(Arrays.<SAML2EndpointSetter> asList(new SAML2EndpointImpl(SAML2EndpointImpl.TYPE_SSO, SAML2Binding.HTTP_POST_BINDING, null)));
        for (List<SAML2EndpointSetter> endpoints : refused) {
            SAML2ModifiableTrustedSPImpl created = new SAML2ModifiableTrustedSPImpl(config.getTrustedSPsConfiguration());
            created.setName(SP2);
            created.setEndpoints(endpoints);
            try {
                created.writeProvider();
                fail("endpoints were written: " + endpoints);
            } catch (SAML2ConfigurationException expected) {
            }
        }
        // Neither refused write may leave a partly written SP behind.
        assertNull(config.getTrustedSPsConfiguration().getTrustedSP(SP2));
    }

    @Test
    public void theFileKeepsWhatIsWrittenAndRefusesABadLine() throws Exception {
        // The setter persists to the file: the copy taken after it holds the new mode. A global
        // configuration read from that copy reports IDENTITY_PROVIDER, reaching the default
        // configuration by its local entity name.
        localProviders.setOperationalMode(SAML2OperationalMode.IDENTITY_PROVIDER);
        File copy = new File(folder.getRoot(), "copy.cfg");
        Files.copy(cfgFile.toPath(), copy.toPath());
        System.setProperty("saml2.cfg.file", copy.getPath());
        SAML2GlobalConfigImpl reread = SAML2CfgFactory.getSAML2GlobalConfig();
        // A changed saml2.cfg.file yields a new global object, not the one read from the first
        // file.
        assertNotSame(global, reread);
        assertEquals(SAML2OperationalMode.IDENTITY_PROVIDER,
                reread.getSAML2Configuration("https://sp.example.com").getLocalProvidersConfiguration().getOperationalMode());

        File bad = folder.newFile("bad.cfg");
        // This line separates key and value with a space instead of '=', and that single line
        // makes the whole read throw.
        Files.write(bad.toPath(), "global_settings/global_settings.control_flag 0\n".getBytes("UTF-8"));
        System.setProperty("saml2.cfg.file", bad.getPath());
        try {
            SAML2CfgFactory.getSAML2GlobalConfig();
            fail("a line without '=' was read");
        } catch (SAML2ConfigurationException expected) {
        }
    }
}
