/*
 * Resolves SAML 2.0 artifacts over SOAP, from the sample's local SP against a TrustedIdPStandIn
 * server for its trusted IdP. Setup installs the sample copy and starts the server with the IdP
 * key pair from the sample keystore. It then writes the server's URL as the location of the IdP's
 * ARS endpoint, so every resolution reaches that server. Each test has the server issue a response
 * and an artifact for it, then resolves the artifact through the ArtifactService. It checks the
 * returned token's ID, the signature flags and, for refusals, the exception message.
 */
package com.sap.security.saml2.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.SAML2KeystoreWrapper;
import com.sap.security.saml2.cfg.SampleConfiguration;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;
import com.sap.security.saml2.commons.interfaces.services.ArtifactService;
import com.sap.security.saml2.lib.assertions.SAML2ArtifactImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

import idp.TrustedIdPStandIn;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Artifact resolution over SOAP from the sample configuration's local SP against a stand-in of its
 * trusted IdP, started on a free loopback port.
 */
public class ArtifactResolutionTest
{
    private static final String IDP = "https://idp.example.com";

    private static final String SP = "https://sp.example.com";

    /**
     * The trusted IdP's storage node; tests write to it and to its ARS endpoint node to change the
     * configuration under test.
     */
    private static final String IDP_NODE = "configurations/default/trusted_idps/idp";

    private static final String ARS_NODE = IDP_NODE + "/endpoints/ars";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ArtifactService service = SAML2CommonServicesManager.getInstance().getArtifactServiceInstance();

    private SAML2Config config;

    private TrustedIdPStandIn idp;

    private String url;

    @Before
    public void startIdP() throws Exception
    {
        SampleConfiguration.install(folder.getRoot());
        config = SAML2CfgFactory.getSAML2GlobalConfig().getDefaultSAML2Configuration();
        SAML2KeystoreWrapper keys = SAML2KeystoreWrapper.getInstance();
        // The server signs with the "idp" key pair of the "saml2" keystore, which the sample's
        // trusted IdP configuration is expected to accept.
        idp = new TrustedIdPStandIn(IDP, keys.getPrivateKey("saml2", "idp"), keys.getCertificate("saml2", "idp"));
        // start takes the port and returns the server's URL, which becomes the ARS location.
        url = idp.start(0);
        write(ARS_NODE, "cfg", "location", url);
    }

    @After
    public void stopIdP()
    {
        // The server is stopped before the configuration file property is cleared.
        idp.stop();
        System.clearProperty("saml2.cfg.file");
    }

    @Test
    public void signedResponseComesBackByBothForms() throws Exception
    {
        String response = idp.issueResponse("alice", SP, SP + "/acs", "s-1", "mail", "alice@example.com");

        SAML2SPConfiguration spConfig = (SAML2SPConfiguration) config;
        // The SP-configuration form takes a user and password, both null here. The general form
        // below fills a map reporting whether the ArtifactResolve and ArtifactResponse were
        // signed.
        SAML2ProtocolToken bySP = service.resolveArtifact(spConfig, artifact(idp, response, 0), null, null);
        assertEquals(id(response), bySP.getID());
        assertTrue(bySP.isParentSAML2TokenSignatureVerified());
        // This throws unless the resolved response's signature is valid for the local SP and the
        // trusted IdP.
        SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(bySP,
                spConfig.getLocalSP(), spConfig.getTrustedIdP(IDP));

        Map<String, String> signedInfo = new HashMap<String, String>();
        SAML2ProtocolToken byConfig = service.resolveArtifact(config, artifact(idp, response, 0), signedInfo);
        assertEquals(id(response), byConfig.getID());
        assertTrue(byConfig.isParentSAML2TokenSignatureVerified());
        assertEquals("true", signedInfo.get("ArtifactResolveSigned"));
        assertEquals("true", signedInfo.get("ArtifactResponseSigned"));
    }

    @Test
    public void unsignedArtifactResponseIsRefusedWhereSignedOnesAreRequired() throws Exception
    {
        // A null key and certificate make this server send unsigned messages. It runs on its own
        // port and is stopped in the finally block.
        TrustedIdPStandIn unsigned = new TrustedIdPStandIn(IDP, null, null);
        write(ARS_NODE, "cfg", "location", unsigned.start(0));
        try {
            String response = unsigned.issueResponse("alice", SP, SP + "/acs", "s-1", "mail", "alice@example.com");
            // The sample requires signed ARS messages, so the unsigned reply is refused. After
            // require_signed_ars_messages is set to NEVER, a newly issued artifact resolves, but
            // its token reports no verified signature.
            assertRefused(artifact(unsigned, response, 0), "is not signed");

            write(IDP_NODE, "trusted_idp", "require_signed_ars_messages", "NEVER");
            SAML2ProtocolToken token = service.resolveArtifact(config, artifact(unsigned, response, 0));
            assertEquals(id(response), token.getID());
            assertFalse(token.isParentSAML2TokenSignatureVerified());
        } finally {
            unsigned.stop();
        }
    }

    @Test
    public void artifactForAnEndpointIndexNotConfiguredIsRefused() throws Exception
    {
        // The artifact names endpoint index 7, and the trusted IdP has no ARS endpoint there.
        assertRefused(artifact(idp, "<Response/>", 7), "index 7 does not exist");
    }

    @Test
    public void artifactTheIdPCannotResolveIsRefused() throws Exception
    {
        // The server never issued this handle, so it answers with a Requester status, which
        // surfaces in the exception message.
        assertRefused(new SAML2ArtifactImpl(0, IDP, new byte[20]), "status:Requester");
    }

    @Test
    public void userAndPasswordAreSentAsBasicAuthentication() throws Exception
    {
        String response = idp.issueResponse("alice", SP, SP + "/acs", "s-1", "mail", "alice@example.com");
        service.resolveArtifact((SAML2SPConfiguration) config, artifact(idp, response, 0), "alice",
                "secret".toCharArray());
        // HTTP Basic authentication: the header carries the Base64 of user, colon and password.
        assertEquals("Basic " + SAML2Utils.encodeBase64AsString("alice:secret"), idp.getLastAuthorization());
    }

    @Test
    public void endpointWithDestinationIsReachedThroughIt() throws Exception
    {
        // The endpoint's own location points at an unreachable host. Resolution succeeds only
        // because the endpoint names the "idp-ars" destination, whose url points at the server.
        write(ARS_NODE, "cfg", "location", "http://unused.invalid/ars");
        write("destinations/idp-ars", "cfg", "url", url);
        write(ARS_NODE, "cfg", "destination", "idp-ars");
        String response = idp.issueResponse("alice", SP, SP + "/acs", "s-1", "mail", "alice@example.com");
        assertEquals(id(response), service.resolveArtifact(config, artifact(idp, response, 0)).getID());
    }

    /**
     * Issues an artifact for the message at the IdP and reads it back from its value, as the SP
     * receives it.
     */
    private static SAML2Artifact artifact(TrustedIdPStandIn issuer, String message, int endpointIndex)
            throws SAML2Exception
    {
        // Only the artifact's value string is passed on, so the artifact is parsed as the SP would
        // receive it.
        return new SAML2ArtifactImpl(issuer.issueArtifact(message, SP, endpointIndex).getValue());
    }

    private static String id(String response) throws SAML2Exception
    {
        // The expected ID is read by parsing the issued response.
        return SAML2ProtocolFactory.getInstance().createProtocolToken(response).getID();
    }

    private void assertRefused(SAML2Artifact artifact, String reason)
    {
        try {
            // The general-config form is used, and the real message is shown if it lacks the
            // reason.
            service.resolveArtifact(config, artifact);
            fail("resolved " + artifact);
        } catch (SAML2Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    private static void write(String node, String sheet, String key, String value) throws Exception
    {
        // Sets one key per call on the given node and sheet.
        CfgPropertySetter setter = new CfgPropertySetter();
        setter.setProperty(key, value);
        SAML2CfgServicesManager.getInstance().getCfgStorageInstance().write(node, sheet, setter);
    }
}
