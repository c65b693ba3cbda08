/*
 * A JAAS login module that turns a SAML 2.0 HTTP request into either an authenticated principal or
 * an SLOInfo for the host. initialize() must run first to store the handler, shared state and
 * options. login() then reads every request value in one callback round, builds a fresh
 * LoginResult and ConfigurationManager, and routes the message to SLO or Response validation. Only
 * after a Response validates does commit() build a SAML2Principal from the LoginResult and add it
 * to the Subject; abort() and logout() take that same principal out again.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.assertions.SAML2ArtifactImpl;
import com.sap.security.saml2.lib.bindings.RedirectPayloadDeflateImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.sp.sso.exception.BadCredentialsException;
import com.sap.security.saml2.sp.sso.exception.LoginFailedException;
import com.sap.tc.logging.Location;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The service provider's start: a JAAS login module that authenticates the user of an HTTP
 * request carrying a SAML 2.0 message. The host's CallbackHandler answers HttpGetterCallbacks for
 * the request's method, URL, query and parameters.
 * <ul>
 * <li>A posted SAMLResponse holding a Response is validated on the front channel; the trusted IdP
 * is selected from its issuer.</li>
 * <li>A SAMLart is resolved at the artifact resolution service of the IdP that its source ID
 * names, and the Response is validated on the back channel.</li>
 * <li>A LogoutRequest or LogoutResponse (HTTP-Redirect for a GET, POST otherwise) is validated, its
 * SLOInfo is put into the shared state under {@link #SLO_INFO_KEY}, and nobody is authenticated:
 * login() returns false.</li>
 * </ul>
 * The option "configuration" names the SAML2 configuration; without it the default one is used.
 */
public class SAML2LoginModule implements LoginModule
{
    /**
     * The key of the SLOInfo in the shared state.
     */
    public static final String SLO_INFO_KEY = "com.sap.security.saml2.sp.sso.SLOInfo";

    /**
     * Used only by commit(), to trace the principal and audit data at info level.
     */
    private static final Location LOCATION = Location.getLocation(SAML2LoginModule.class);

    private Subject subject;

    private CallbackHandler callbackHandler;

    private Map<String, Object> sharedState;

    private Map<String, ?> options;

    /**
     * A fresh one per login(); validation fills it and commit() reads it.
     */
    private LoginResult loginResult;

    /**
     * Becomes true only at the end of a login() whose Response validated. The SLO paths and every
     * failure leave it false, so commit() then adds nothing.
     */
    private boolean succeeded;

    /**
     * The principal commit() added, kept so that logout() removes that same object.
     */
    private SAML2Principal principal;

    /**
     * The unchecked cast lets sloInfo() put an SLOInfo into the shared state the host passes in.
     */
    @SuppressWarnings("unchecked")
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
            Map<String, ?> options)
    {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = (Map<String, Object>) sharedState;
        this.options = options;
    }

    public boolean login() throws LoginException
    {
        // Reset first, so a failed login() on a reused instance cannot let commit() act on an
        // earlier success.
        succeeded = false;
        HttpGetterCallback method = getter(3, null);
        HttpGetterCallback url = getter(4, null);
        HttpGetterCallback query = getter(5, null);
        HttpGetterCallback samlResponse = getter(2, "SAMLResponse");
        HttpGetterCallback samlRequest = getter(2, "SAMLRequest");
        HttpGetterCallback samlArt = getter(2, "SAMLart");
        try {
            // One handle call answers all six callbacks; the branches below choose the path by
            // which values come back non-null.
            callbackHandler.handle(new Callback[] {method, url, query, samlResponse, samlRequest, samlArt});
        } catch (Exception e) {
            // Any handler error, a missing callback type included, becomes a LoginFailedException
            // with the original as cause.
            throw failure(new LoginFailedException("The host cannot answer the HTTP callbacks: " + e), e);
        }
        String requestUrl = (String) url.getValue();
        loginResult = new LoginResult();
        // Must follow the creation of loginResult, because the ConfigurationManager receives it.
        ConfigurationManager configurationManager = createConfigurationManager();
        SAML2SPConfiguration spConfig = (SAML2SPConfiguration) configurationManager.getSAML2Config();
        SLOMessageValidationService sloService = SLOMessageValidationService.getInstance();
        try {
            // SAMLRequest or SAMLResponse takes precedence over SAMLart when a request carries
            // both.
            if (samlRequest.getValue() != null || samlResponse.getValue() != null) {
                // For a GET, the raw query string is handed to RedirectPayloadDeflateImpl instead
                // of a decoded parameter.
                if ("GET".equalsIgnoreCase((String) method.getValue())) {
                    return sloInfo(sloService.validateSLOPayload(new RedirectPayloadDeflateImpl(
                            (String) query.getValue()), spConfig));
                }
                // On POST, a SAMLRequest is only ever validated as a LogoutRequest; only
                // SAMLResponse can lead to a login.
                if (samlRequest.getValue() != null) {
                    return sloInfo(sloService.validateSLORequest(decode(samlRequest), spConfig));
                }
                String xml = decode(samlResponse);
                // Parsed once to tell a LogoutResponse from a Response. The logout path passes on
                // the XML text, while the login path passes the parsed token.
                SAML2ProtocolToken token = SAML2ProtocolFactory.getInstance().createProtocolToken(xml);
                if (token instanceof SAML2LogoutResponse) {
                    return sloInfo(sloService.validateSLOResponse(xml, spConfig));
                }
                checkIsResponse(token);
                // Must come before validate(), which reads the local SP and the trusted IdP that
                // this call loads.
                selectIdP(configurationManager, token);
                validate(configurationManager, (SAML2Response) token, requestUrl, true);
            } else if (samlArt.getValue() != null) {
                SAML2Artifact artifact = new SAML2ArtifactImpl((String) samlArt.getValue());
                selectIdP(configurationManager, artifact);
                SAML2ProtocolToken token = SAML2CommonServicesManager.getInstance().getArtifactServiceInstance()
                        .resolveArtifact(spConfig, artifact, null, null);
                checkIsResponse(token);
                validate(configurationManager, (SAML2Response) token, requestUrl, false);
            } else {
                throw new LoginFailedException(
                        "The request carries no SAML 2.0 message: no SAMLResponse, SAMLRequest or SAMLart parameter.");
            }
        } catch (SAML2Exception e) {
            // Only SAML2Exceptions are turned into BadCredentialsException here. LoginExceptions
            // from selectIdP, checkIsResponse or validation, and the one thrown just above, pass
            // through unchanged.
            throw failure(new BadCredentialsException("The SAML 2.0 message is refused: " + e.getMessage()), e);
        }
        succeeded = true;
        return true;
    }

    private static HttpGetterCallback getter(int type, String name)
    {
        HttpGetterCallback callback = new HttpGetterCallback();
        callback.setType((byte) type);
        callback.setName(name);
        return callback;
    }

    /**
     * A null from decodeBase64 counts as bad Base64 and becomes a SAML2Exception, which login()
     * reports as BadCredentialsException.
     */
    private static String decode(HttpGetterCallback parameter) throws SAML2Exception
    {
        byte[] bytes = SAML2Utils.decodeBase64((String) parameter.getValue());
        if (bytes == null) {
            throw new SAML2Exception("The " + parameter.getName() + " parameter is not Base64.");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Returns instead of throwing so callers can write throw failure(...) and the compiler sees
     * the path end.
     */
    private static LoginException failure(LoginException exception, Throwable cause)
    {
        exception.initCause(cause);
        return exception;
    }

    /**
     * With no "configuration" option the default configuration is used; a SecurityException from
     * either constructor becomes a LoginFailedException.
     */
    private ConfigurationManager createConfigurationManager() throws LoginFailedException
    {
        String configuration = (String) options.get("configuration");
        try {
            if (configuration == null) {
                return new ConfigurationManager(loginResult, options);
            }
            return new ConfigurationManager(configuration, loginResult, options);
        } catch (SecurityException e) {
            // The cast holds because failure() returns the exception it was given.
            throw (LoginFailedException) failure(new LoginFailedException(e.getMessage()), e);
        }
    }

    private static void checkIsResponse(SAML2ProtocolToken token) throws BadCredentialsException
    {
        if (!(token instanceof SAML2Response)) {
            throw new BadCredentialsException("The SAML 2.0 message is not a Response: " + token);
        }
    }

    /**
     * Loads the local SP and selects the trusted IdP that the Response or artifact names.
     */
    private static void selectIdP(ConfigurationManager configurationManager, Object token) throws LoginException
    {
        configurationManager.loadConfigurations(false, null, token, null);
        // If no IdP could be selected, the login is refused as a disabled service provider.
        if (!configurationManager.isIdPSelected()) {
            throw new LoginFailedException("The SAML2 service provider is not enabled.");
        }
    }

    private void validate(ConfigurationManager configurationManager, SAML2Response response, String requestUrl,
            boolean isFrontChannel) throws LoginException
    {
        new ResponseValidationService(response, configurationManager.getLocalSP(),
                configurationManager.getTrustedIdP(), requestUrl, loginResult, isFrontChannel, null).validateResponse();
    }

    /**
     * Returns false so login() reports that nobody was authenticated, while the host can still
     * read the SLOInfo from the shared state.
     */
    private boolean sloInfo(SLOInfo info)
    {
        sharedState.put(SLO_INFO_KEY, info);
        return false;
    }

    /**
     * Puts the principal of the validated subject into the Subject.
     */
    public boolean commit()
    {
        if (!succeeded) {
            return false;
        }
        // Built from the values that ResponseValidationService stored in loginResult during
        // login().
        principal = new SAML2Principal(loginResult.getPrincipalNameId(), loginResult.getIdpName(),
                loginResult.getSessionIndex());
        subject.getPrincipals().add(principal);
        // The guard avoids building the argument array when info tracing is off.
        if (LOCATION.beInfo()) {
            LOCATION.infoT("SAML2 login of {0}, audit data: {1}", new Object[] {principal, loginResult.getAuditData()});
        }
        // Cleared so that a second commit() does not add the principal again.
        succeeded = false;
        return true;
    }

    /**
     * Also undoes an earlier commit(), because logout() removes any principal that was added;
     * returns logout()'s true.
     */
    public boolean abort()
    {
        succeeded = false;
        return logout();
    }

    /**
     * Takes the principal out of the Subject.
     */
    public boolean logout()
    {
        // Null when commit() never ran or logout() already ran, so a repeated call changes
        // nothing.
        if (principal != null) {
            subject.getPrincipals().remove(principal);
            principal = null;
        }
        return true;
    }
}
