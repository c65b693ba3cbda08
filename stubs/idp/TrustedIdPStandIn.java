/*
 * Stand-in for a trusted identity provider: it issues signed Responses and artifacts for a service
 * provider, and runs the identity provider's artifact resolution service (SAML 2.0 SOAP binding)
 * on a loopback HTTP server. Artifacts are mapped and resolved through the project's own
 * ArtifactService, so what comes back is what was issued for the artifact.
 */
package idp;

import com.sap.security.saml2.cfg.SAML2KeystoreWrapper;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.lib.assertions.SAML2ArtifactImpl;
import com.sap.security.saml2.lib.bindings.SOAPHTTPBinding;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.protocols.SAML2ArtifactResolveImpl;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignatureManager;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * A trusted identity provider of the given name that signs with the given key, or not at all.
 */
public class TrustedIdPStandIn
{
    private static final Location LOCATION = Location.getLocation(TrustedIdPStandIn.class);

    /**
     * How long, in seconds, issued assertions and artifacts stay valid.
     */
    private static final int VALIDITY_SECONDS = 300;

    private final String name;

    private final PrivateKey signingKey;

    private final Certificate certificate;

    private HttpServer server;

    private volatile String lastAuthorization;

    /**
     * Creates the identity provider; start() runs its artifact resolution service.
     *
     * @param name the entity ID of the identity provider
     * @param signingKey the key its Responses and ArtifactResponses are signed with; null for
     *            unsigned ones
     * @param certificate put into the signatures; null for none
     */
    public TrustedIdPStandIn(String name, PrivateKey signingKey, Certificate certificate)
    {
        this.name = name;
        this.signingKey = signingKey;
        this.certificate = certificate;
    }

    /**
     * Starts the artifact resolution service on the loopback address.
     *
     * @param port the port; 0 for a free one
     * @return the URL of the service
     * @throws IOException if the port cannot be bound
     */
    public String start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ars", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                answer(exchange);
            }
        });
        server.start();
        InetSocketAddress address = server.getAddress();
        return new URL("http", address.getAddress().getHostAddress(), address.getPort(), "/ars").toString();
    }

    /**
     * Stops the artifact resolution service.
     */
    public void stop()
    {
        server.stop(0);
    }

    /**
     * Returns the Authorization header of the last request, or null if it had none.
     */
    public String getLastAuthorization()
    {
        return lastAuthorization;
    }

    /**
     * Builds a Response of this identity provider for the service provider, signed unless the
     * stand-in has no key. Its assertion names the subject, the audience spEntityId, a bearer
     * confirmation for the recipient acsUrl, an authn statement with the session index and one
     * attribute; the assertion is valid for five minutes.
     *
     * @return the Response as XML
     * @throws SAML2Exception if it cannot be signed
     */
    public String issueResponse(String nameID, String spEntityId, String acsUrl, String sessionIndex,
            String attributeName, String attributeValue) throws SAML2Exception
    {
        String now = SAML2XMLUtils.formatDateTime(new Date());
        String until = SAML2XMLUtils.formatDateTime(new Date(System.currentTimeMillis() + VALIDITY_SECONDS * 1000L));
        Element response = message("Response", "Success", null);
        response.setAttributeNS(null, "Destination", acsUrl);
        Element assertion = add(response, "saml:Assertion", null, "ID", "_" + UUID.randomUUID(), "Version", "2.0",
                "IssueInstant", now);
        add(assertion, "saml:Issuer", name);
        Element subject = add(assertion, "saml:Subject", null);
        add(subject, "saml:NameID", nameID);
        Element confirmation = add(subject, "saml:SubjectConfirmation", null, "Method",
                "urn:oasis:names:tc:SAML:2.0:cm:bearer");
        add(confirmation, "saml:SubjectConfirmationData", null, "NotOnOrAfter", until, "Recipient", acsUrl);
        Element conditions = add(assertion, "saml:Conditions", null, "NotBefore", now, "NotOnOrAfter", until);
        add(add(conditions, "saml:AudienceRestriction", null), "saml:Audience", spEntityId);
        Element authn = add(assertion, "saml:AuthnStatement", null, "AuthnInstant", now, "SessionIndex",
                sessionIndex);
        add(add(authn, "saml:AuthnContext", null), "saml:AuthnContextClassRef",
                "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
        Element attribute = add(add(assertion, "saml:AttributeStatement", null), "saml:Attribute", null, "Name",
                attributeName);
        add(attribute, "saml:AttributeValue", attributeValue);
        return signed(response);
    }

    /**
     * Builds a LogoutRequest of this identity provider for the subject's session, signed unless
     * the stand-in has no key.
     *
     * @return the LogoutRequest as XML
     * @throws SAML2Exception if it cannot be signed
     */
    public String issueLogoutRequest(String nameID, String sessionIndex) throws SAML2Exception
    {
        Element request = message("LogoutRequest", null, null);
        add(request, "saml:NameID", nameID);
        add(request, "samlp:SessionIndex", sessionIndex);
        return signed(request);
    }

    /**
     * The README's example: plays the sample configuration's trusted IdP, https://idp.example.com,
     * for the service provider https://sp.example.com with the key pair "idp" of the keystore view
     * "saml2". Its commands:
     * <ul>
     * <li>response NAMEID ACS_URL [ISSUER]: prints a signed Response (session index s-1), Base64
     * as the SAMLResponse parameter takes it; ISSUER replaces the IdP's name;</li>
     * <li>logout NAMEID SESSION_INDEX: prints a signed LogoutRequest, Base64;</li>
     * <li>artifact PORT NAMEID ACS_URL: serves artifact resolution on the loopback port, prints
     * "SAMLart=" and the URL-encoded artifact of a signed Response, and serves until stopped.</li>
     * </ul>
     */
    public static void main(String[] args) throws Exception
    {
        SAML2KeystoreWrapper keys = SAML2KeystoreWrapper.getInstance();
        PrivateKey key = keys.getPrivateKey("saml2", "idp");
        Certificate certificate = keys.getCertificate("saml2", "idp");
        String sp = "https://sp.example.com";
        if ("response".equals(args[0])) {
            TrustedIdPStandIn idp = new TrustedIdPStandIn(args.length > 3 ? args[3] : "https://idp.example.com", key,
                    certificate);
            System.out.println(SAML2Utils.encodeBase64AsString(idp.issueResponse(args[1], sp, args[2], "s-1", "mail",
                    args[1] + "@example.com")));
            return;
        }
        TrustedIdPStandIn idp = new TrustedIdPStandIn("https://idp.example.com", key, certificate);
        if ("logout".equals(args[0])) {
            System.out.println(SAML2Utils.encodeBase64AsString(idp.issueLogoutRequest(args[1], args[2])));
        } else {
            idp.start(Integer.parseInt(args[1]));
            SAML2Artifact artifact = idp.issueArtifact(idp.issueResponse(args[2], sp, args[3], "s-1", "mail",
                    args[2] + "@example.com"), sp, 0);
            System.out.println("SAMLart=" + URLEncoder.encode(artifact.getValue(), "UTF-8"));
        }
    }

    /**
     * Maps the message to a new artifact for the service provider through the ArtifactService;
     * the mapping stays valid for five minutes.
     *
     * @param endpointIndex the index of the artifact resolution endpoint the artifact names
     * @throws SAML2Exception if the mapping cannot be stored
     */
    public SAML2Artifact issueArtifact(String responseXml, String spEntityId, int endpointIndex)
            throws SAML2Exception
    {
        return SAML2CommonServicesManager.getInstance().getArtifactServiceInstance().issueArtifact(endpointIndex,
                VALIDITY_SECONDS, name, spEntityId, responseXml);
    }

    /**
     * Answers a SOAP ArtifactResolve with a SOAP ArtifactResponse, or with HTTP status 500 and the
     * reason if the request is not an ArtifactResolve.
     */
    private void answer(HttpExchange exchange) throws IOException
    {
        lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        String answer;
        try {
            answer = SOAPHTTPBinding.createEnvelope(artifactResponse(exchange.getRequestBody().readAllBytes()));
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.WARNING, "Cannot answer the artifact resolution request", e);
            status = 500;
            answer = e.getMessage();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    /**
     * Resolves the artifact of the ArtifactResolve for its issuer and returns the ArtifactResponse:
     * status Success with the mapped message, or status Requester with the reason if the artifact
     * cannot be resolved.
     */
    private String artifactResponse(byte[] request) throws SAML2Exception
    {
        Element body = SOAPHTTPBinding.getBodyMessage(request);
        SAML2ProtocolToken token = body == null ? null : SAML2ProtocolFactory.getInstance().createProtocolToken(body);
        if (!(token instanceof SAML2ArtifactResolveImpl)) {
            throw new SAML2Exception("The SOAP request holds no ArtifactResolve but " + token);
        }
        SAML2ArtifactResolveImpl resolve = (SAML2ArtifactResolveImpl) token;
        Element payload = null;
        String statusCode = "Success";
        String reason = null;
        try {
            payload = SAML2XMLUtils.parse(SAML2CommonServicesManager.getInstance().getArtifactServiceInstance()
                    .resolveArtifact(new SAML2ArtifactImpl(resolve.getArtifact()), name,
                            resolve.getIssuer() == null ? null : resolve.getIssuer().getName()));
        } catch (SAML2Exception e) {
            statusCode = "Requester";
            reason = e.getMessage();
        }
        Element response = message("ArtifactResponse", statusCode, reason);
        response.setAttributeNS(null, "InResponseTo", resolve.getID());
        if (payload != null) {
            response.appendChild(response.getOwnerDocument().importNode(payload, true));
        }
        return signed(response);
    }

    /**
     * Creates a protocol message of this identity provider with its Issuer and, unless the status
     * code is null, its Status.
     */
    private Element message(String localName, String statusCode, String statusMessage) throws SAML2Exception
    {
        Element element = SAML2XMLUtils.parse("<samlp:" + localName + " xmlns:samlp=\"" + SAML2XMLUtils.SAMLP_NS
                + "\" xmlns:saml=\"" + SAML2XMLUtils.SAML_NS + "\" Version=\"2.0\"/>");
        element.setAttributeNS(null, "ID", "_" + UUID.randomUUID());
        element.setAttributeNS(null, "IssueInstant", SAML2XMLUtils.formatDateTime(new Date()));
        add(element, "saml:Issuer", name);
        if (statusCode != null) {
            Element status = add(element, "samlp:Status", null);
            add(status, "samlp:StatusCode", null, "Value", "urn:oasis:names:tc:SAML:2.0:status:" + statusCode);
            if (statusMessage != null) {
                add(status, "samlp:StatusMessage", statusMessage);
            }
        }
        return element;
    }

    /**
     * Appends a saml: or samlp: element with the text (null for none) and the attributes (name,
     * value, ...).
     */
    private static Element add(Element parent, String qualifiedName, String text, String... attributes)
    {
        Element child = parent.getOwnerDocument().createElementNS(
                qualifiedName.startsWith("samlp:") ? SAML2XMLUtils.SAMLP_NS : SAML2XMLUtils.SAML_NS, qualifiedName);
        for (int i = 0; i < attributes.length; i += 2) {
            child.setAttributeNS(null, attributes[i], attributes[i + 1]);
        }
        if (text != null) {
            child.setTextContent(text);
        }
        parent.appendChild(child);
        return child;
    }

    private String signed(Element message) throws SAML2Exception
    {
        if (signingKey != null) {
            XMLSignatureManager.sign(message, signingKey, certificate, null);
        }
        return SAML2XMLUtils.toXML(message);
    }
}
