/*
 * Drives SAML2LoginModule end to end through a JAAS LoginContext, on a fresh copy of the sample
 * configuration in a temporary folder for each test. Requests are built in memory as
 * InMemoryHttpCallbackHandler instances carrying at most one form parameter. Responses, artifacts
 * and logout requests come from a TrustedIdPStandIn that signs with the IdP key pair read from the
 * sample keystore. The tests check the Subject the login fills in, or the message of the
 * LoginException it throws; some rewrite entries in the configuration storage first. The last
 * selection test calls ConfigurationManager directly.
 */
package com.sap.security.saml2.sp.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.lib.security.http.InMemoryHttpCallbackHandler;
import com.sap.security.saml2.cfg.SAML2KeystoreWrapper;
import com.sap.security.saml2.cfg.SampleConfiguration;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.common.SAML2Utils;

import idp.TrustedIdPStandIn;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.URIParameter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service provider's start through the JDK's LoginContext with the JAAS configuration of the
 * README's example, on a copy of the sample configuration, and the selection of its trusted IdP.
 */
public class SAML2LoginModuleTest
{
    /**
     * The assertion consumer URL named in the issued responses and targeted by the POST and GET
     * requests.
     */
    private static final String ACS = "https://sp.example.com/saml2/sp/acs";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rebuilt before each test from the keystore of the newly installed sample; its private key
     * signs every message it issues.
     */
    private TrustedIdPStandIn idp;

    @Before
    public void installSample() throws Exception
    {
        // Installing into the rule's folder gives each test its own copy of the sample files.
        SampleConfiguration.install(folder.getRoot());
        SAML2KeystoreWrapper keys = SAML2KeystoreWrapper.getInstance();
        idp = new TrustedIdPStandIn(TestMessages.IDP, keys.getPrivateKey("saml2", "idp"),
                keys.getCertificate("saml2", "idp"));
    }

    @After
    public void clearSample()
    {
        // Clears the saml2.cfg.file system property so that no value of it carries into later
        // tests.
        System.clearProperty("saml2.cfg.file");
    }

    @Test
    public void postedResponseLogsInThePrincipal() throws Exception
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger logger = Logger.getLogger(SAML2LoginModule.class.getName());
        // The handler is attached only around the login and removed in the finally block, so a
        // failed login does not leave it on the logger.
        logger.addHandler(handler);
        Subject subject;
        try {
            subject = login("POST", ACS, "SAMLResponse", response(idp, "s-1"));
        } finally {
            logger.removeHandler(handler);
        }
        // StreamHandler buffers its records; without this flush the log text could still be empty
        // when read.
        handler.flush();

        SAML2Principal principal = subject.getPrincipals(SAML2Principal.class).iterator().next();
        assertEquals("alice", principal.getName());
        assertEquals(TestMessages.IDP, principal.getIdPName());
        assertEquals("s-1", principal.getSessionIndex());
        // The logged audit data must include the mail attribute that the issuer put into the
        // response.
        assertTrue(log.toString(), log.toString().contains("audit data: attributes: {mail=[alice@example.com]}"));
    }

    @Test
    public void responsePostedTwiceIsRefusedAsConsumed() throws Exception
    {
        String response = response(idp, "s-2");
        // The first post succeeds; posting the identical response again must be refused with a
        // message about it being consumed.
        login("POST", ACS, "SAMLResponse", response);
        assertRefused("consumed", "POST", ACS, "SAMLResponse", response);
    }

    @Test
    public void responseFromAnIssuerNotConfiguredIsRefused() throws Exception
    {
        // This issuer has no key, no certificate and a name absent from the configuration. The
        // refusal message names it as a configuration that cannot be loaded.
        TrustedIdPStandIn unknown = new TrustedIdPStandIn("https://unknown.example.com", null, null);
        assertRefused("cannot be loaded: https://unknown.example.com", "POST", ACS, "SAMLResponse",
                response(unknown, "s-3"));
    }

    @Test
    public void artifactLoginThroughTheStandInIdP() throws Exception
    {
        CfgPropertySetter setter = new CfgPropertySetter();
        // Points the trusted IdP's ars endpoint at the location that the started idp reports, so
        // the module resolves the artifact there.
        setter.setProperty("location", idp.start(0));
        SAML2CfgServicesManager.getInstance().getCfgStorageInstance()
                .write("configurations/default/trusted_idps/idp/endpoints/ars", "cfg", setter);
        try {
            // Issues a response for bob, then an artifact referring to it. The login request
            // carries only the URL-encoded artifact as the SAMLart query parameter and has no
            // body.
            String artifact = idp.issueArtifact(idp.issueResponse("bob", TestMessages.SP, ACS, "s-4", "mail",
                    "bob@example.com"), TestMessages.SP, 0).getValue();

            Subject subject = login("GET", ACS + "?SAMLart=" + URLEncoder.encode(artifact, "UTF-8"), null, null);

            assertEquals("bob", subject.getPrincipals().iterator().next().getName());
        } finally {
            // Stops the idp even when the login fails.
            idp.stop();
        }
    }

    @Test
    public void signedLogoutRequestReachesTheHost() throws Exception
    {
        // A logout request posted to the slo endpoint logs nobody in. The Subject gets no
        // principals, only an SLORequestInfo among its public credentials, carrying the request's
        // session index.
        Subject subject = login("POST", "https://sp.example.com/saml2/sp/slo", "SAMLRequest",
                SAML2Utils.encodeBase64AsString(idp.issueLogoutRequest("alice", "s-1")));

        assertTrue(subject.getPrincipals().isEmpty());
        Set<SLORequestInfo> infos = subject.getPublicCredentials(SLORequestInfo.class);
        assertEquals(Collections.singletonList("s-1"), infos.iterator().next().getSessionIndexes());
    }

    @Test
    public void trustedIdPIsSelectedByNameAndByPrincipalUnlessDisabled() throws Exception
    {
        // The first selection uses the IdP name given directly; the second uses a SAML2Principal
        // whose IdP name is the trusted IdP's.
        ConfigurationManager byName = new ConfigurationManager(null, TestMessages.IDP, new LoginResult());
        byName.loadConfigurations(false, null, null, null);
        assertEquals(TestMessages.IDP, byName.getTrustedIdP().getName());
        ConfigurationManager byPrincipal = new ConfigurationManager(new LoginResult(), new HashMap<String, String>());
        byPrincipal.loadConfigurations(false, new SAML2Principal("alice", TestMessages.IDP, "s-1"), null, null);
        assertEquals(TestMessages.IDP, byPrincipal.getTrustedIdP().getName());
        LoginResult byLocalIdPName = new LoginResult();
        // Passing the SP's own name still leaves the trusted IdP's name in the LoginResult, which
        // the assertion message ties to the IdP role being off.
        new ConfigurationManager(null, TestMessages.SP, byLocalIdPName).loadConfigurations(false, null, null, null);
        assertEquals("the local IdP was selected with the IdP role off", TestMessages.IDP, byLocalIdPName.getIdpName());

        CfgPropertySetter setter = new CfgPropertySetter();
        // Writes enabled=false to the trusted IdP entry; after that, selecting it by name must
        // throw.
        setter.setProperty("enabled", "false");
        SAML2CfgServicesManager.getInstance().getCfgStorageInstance()
                .write("configurations/default/trusted_idps/idp", "trusted_idp", setter);
        try {
            new ConfigurationManager(null, TestMessages.IDP, new LoginResult()).loadConfigurations(false, null, null,
                    null);
            fail("a disabled trusted IdP was selected");
        } catch (LoginException e) {
            assertEquals("Trusted IdP configuration is disabled: " + TestMessages.IDP, e.getMessage());
        }
    }

    @Test
    public void requestWithoutSAMLMessageFails() throws Exception
    {
        // A GET to the ACS with neither query nor body.
        assertRefused("carries no SAML 2.0 message", "GET", ACS, null, null);
    }

    private static String response(TrustedIdPStandIn issuer, String sessionIndex) throws Exception
    {
        // Base64-encodes the response that the given issuer creates for alice with a mail
        // attribute, ready to use as the SAMLResponse form value.
        return SAML2Utils.encodeBase64AsString(issuer.issueResponse("alice", TestMessages.SP, ACS, sessionIndex,
                "mail", "alice@example.com"));
    }

    /**
     * Passes when the login throws a LoginException whose message contains the reason; a
     * successful login fails the test.
     */
    private void assertRefused(String reason, String method, String url, String name, String value) throws Exception
    {
        try {
            login(method, url, name, value);
            fail("logged in");
        } catch (LoginException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    /**
     * Logs in with the JAAS configuration of the README's example over a request with one form
     * parameter, or none.
     */
    private static Subject login(String method, String url, String name, String value) throws Exception
    {
        // The body is the form pair name=value with the value URL-encoded in UTF-8, or null when
        // no name is given. The form Content-Type header is sent either way.
        byte[] body = name == null ? null
                : (name + "=" + URLEncoder.encode(value, "UTF-8")).getBytes(StandardCharsets.UTF_8);
        InMemoryHttpCallbackHandler handler = new InMemoryHttpCallbackHandler(method, url,
                Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"), body);
        // JavaLoginConfig is the JDK's standard configuration-file type. The file is read from the
        // test classpath and must define the SAML2 entry used below.
        Configuration jaas = Configuration.getInstance("JavaLoginConfig",
                new URIParameter(SAML2LoginModuleTest.class.getResource("/saml2-sample/saml2-jaas.conf").toURI()));
        // The module fills this Subject in place, and that is what the tests inspect.
        Subject subject = new Subject();
        new LoginContext("SAML2", subject, handler, jaas).login();
        return subject;
    }
}
