/*
 * Checks a received SAML 2.0 Response against one local service provider and one trusted identity
 * provider, and returns the first assertion that passes. validateResponse runs a fixed chain of
 * checks: version, issue instant, SSO mode with InResponseTo, issuer, status code and signature.
 * After that it delegates the assertions to AssertionValidationService. Each failed check is
 * logged and turned into a LoginException through the shared LoginResult. checkSignature records
 * in signatureValidated whether the response's own signature was verified, and validateAssertions
 * passes that flag on. For that reason the signature check has to run before assertion validation.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.net.URI;
import java.util.Date;
import java.util.List;

import javax.security.auth.login.LoginException;

class ResponseValidationService
{
    private static final Location LOCATION = Location.getLocation(ResponseValidationService.class);
    private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY,
            "Authentication");

    /**
     * The response under validation; every check reads from it and none changes it.
     */
    private SAML2Response saml2Response;

    /**
     * The URL the response actually arrived at; it is compared with the signed Destination and
     * also passed to assertion validation.
     */
    private String actualRecipientUrl;

    /**
     * Shared failure channel: each check reports problems through its throw methods, which throw
     * LoginException.
     */
    private LoginResult loginResult;

    /**
     * Chooses whether a FRONT_CHANNEL_ONLY signature requirement applies to this response.
     */
    private boolean isFrontChannelRequest;

    private SAML2TrustedIdP trustedIdP;

    private SAML2LocalSP localSP;

    /**
     * ID of the AuthnRequest this response should answer; when null or empty, InResponseTo is not
     * compared.
     */
    private String requestId;

    /**
     * Starts false and is set to true only after checkSignature has verified the response
     * signature; assertion validation receives this value.
     */
    private boolean signatureValidated;

    /**
     * Creates new instance for validating a SAML2 Response.
     *
     * @param saml2Response
     * @param localSP
     */
    /* package */ ResponseValidationService(SAML2Response saml2Response, SAML2LocalSP localSP,
            SAML2TrustedIdP trustedIdP, String actualRecipientUrl, LoginResult loginResult,
            boolean isFrontChannelRequest, String requestId)
    {
        // The constructor only stores its arguments; nothing is checked until validateResponse
        // runs.
        this.saml2Response = saml2Response;
        this.actualRecipientUrl = actualRecipientUrl;
        this.loginResult = loginResult;
        this.isFrontChannelRequest = isFrontChannelRequest;
        this.signatureValidated = false;
        this.trustedIdP = trustedIdP;
        this.localSP = localSP;
        this.requestId = requestId;
    }

    /**
     * Validates the SAML2Response and returns the SAML2Assertion object if the validation was
     * successful.
     *
     * @return SAML2 Assertion
     * @throws LoginException
     */
    /* package */SAML2Assertion validateResponse() throws LoginException
    {
        if (LOCATION.bePath()) {
            LOCATION.entering("validateResponse");
        }

        // Cheap header checks come before the signature check and assertion processing, so a wrong
        // version, bad timestamp, unexpected SSO mode, wrong issuer or error status stops the flow
        // before any cryptographic work.
        checkVersion();
        checkIssueInstant();
        checkInResponseTo();
        checkIssuer();
        checkStatusCode();
        // Has to run before validateAssertions, which reads the signatureValidated flag set here.
        checkSignature();
        SAML2Assertion assertion = validateAssertions();

        LOCATION.debugT("SAML2Response successfully validated.");

        if (LOCATION.bePath()) {
            LOCATION.exiting("validateResponse");
        }

        return assertion;
    }

    /**
     * Performs the following verification depending on whether IdP-Initiated or SP-Initiated SSO
     * should be accepted:
     * <ul>
     * <li>A check whether the response is an unsolicited one (against the IdP-Initiated SSO option)
     * <li>A check corresponds the AuthnRequest ID to the InResponseTo attribute
     * </ul>
     *
     * @throws LoginException
     */
    private void checkInResponseTo() throws LoginException
    {
        // A non-null InResponseTo marks the response as SP-initiated and a null one as
        // IdP-initiated (unsolicited), and each mode has to be enabled on the local SP.
        if (saml2Response.getInResponseTo() != null) {
            if (!localSP.isSPInitiatedSSOEnabled()) {
                SimpleLogger
                        .log(
                                Severity.WARNING,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.000137",
                                "Service Provider could not perform authentication because SP-Initiated SSO has been disabled in the configuration.");
                loginResult
                        .throwLoginFailedException("Service Provider could not perform authentication because SP-Initiated SSO has been disabled in the configuration.");
            }
        } else {
            if (!localSP.isIdPInitiatedSSOEnabled()) {
                SimpleLogger
                        .log(
                                Severity.WARNING,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.000138",
                                "Service Provider could not perform authentication because IdP-Initiated SSO has been disabled in the configuration.");
                loginResult
                        .throwLoginFailedException("Service Provider could not perform authentication because IdP-Initiated SSO has been disabled in the configuration.");
            }
        }

        // A null requestId skips the comparison; an empty one reaches the overload, which only
        // logs at debug level.
        if (requestId != null) {
            checkInResponseTo(requestId);
        } else {
            SimpleLogger.trace(Severity.INFO, LOCATION,
                    "Original Request Id is not provided, so InResponseTo will not be checked. ");
        }
    }

    /**
     * Verifies whether the status code of the response is successful. If it is not, it throws a
     * LoginException.
     *
     * @throws LoginException
     */
    private void checkStatusCode() throws LoginException
    {
        // Only the top-level code is checked; nested status codes are ignored.
        String topLevelCode = saml2Response.getTopLevelStatusCode();

        // Compared ignoring case; a null code fails this test and is reported as an error status,
        // together with the status message.
        if (!"urn:oasis:names:tc:SAML:2.0:status:Success".equalsIgnoreCase(topLevelCode)) {
            String statusMessage = saml2Response.getStatusMessage();

            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000025",
                    "Service Provider has received SAML2Response from Identity Provider [{0}] that contains an error status code [{1}]. Status message: [{2}]",
                    new Object[] { trustedIdP.getName(), topLevelCode, statusMessage });
            loginResult.throwBadCredentialException(new StringBuilder(
                    "Error SAML2Response received. Details: ").append(statusMessage).toString());
        }
    }

    /**
     * Verifies whether the issuer of the response is the same as the name of the trusted
     * Identity Provider.
     *
     * @throws LoginException
     */
    private void checkIssuer() throws LoginException
    {
        SAML2NameID issuerNameId = saml2Response.getIssuer();

        // A missing issuer element, a null name and an empty name are all treated the same way, as
        // no issuer.
        if (issuerNameId == null || issuerNameId.getName() == null
                || issuerNameId.getName().length() == 0) {
            SimpleLogger
                    .log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000018",
                            "Service Provider received SAML2Response that does not specify an issuer.");
            loginResult.throwBadCredentialException("SAML2Response received that does not specify an issuer.");
        } else if (!trustedIdP.getName().equalsIgnoreCase(issuerNameId.getName())) {
            SimpleLogger
                    .log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000020",
                            "Service Provider has received SAML2Response from Identity Provider [{0}] but the current SAML2 context is for Identity Provider [{1}].",
                            new Object[] { issuerNameId.getName(), trustedIdP.getName() });
            loginResult
                    .throwBadCredentialException("SAML2Response received from different Identity Provider than the one in the current SAML2 context.");
        }
    }

    /**
     * Performs checking of the SAML2 response issue instant attribute. If the check fails a
     * LoginException is thrown.
     *
     * @throws LoginException
     */
    private void checkIssueInstant() throws LoginException
    {
        try {
            Date issueInstant = saml2Response.getIssueInstant();

            // The validity rule comes from the shared utility and the local SP configuration; any
            // SAML2Exception from it becomes a bad-credential failure.
            CommonSAML2Utils.checkIssueInstant(issueInstant, localSP);
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "SAML2Response issue instant is not valid.", e);
            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000023",
                            "Service Provider has received SAML2Response from Identity Provider [{0}] "
                                    + "whose issue instant [{1}] is not valid. Detailed message: {2}",
                            trustedIdP.getName(), saml2Response.getIssueInstant(), e.getMessage());
            loginResult.throwBadCredentialException("SAML2Response issue instant is not valid.", e);
        }
    }

    /**
     * Checks whether the response is a solicited one and corresponds to the request
     *
     * @param requestId
     * @throws LoginException
     */
    private void checkInResponseTo(String requestId) throws LoginException
    {
        try {
            String inResponseTo = saml2Response.getInResponseTo();

            // With a non-empty requestId, InResponseTo must equal it exactly and with matching
            // case; for example, requestId "_a1" with InResponseTo null or "_A1" fails.
            if (requestId != null && requestId.length() > 0) {
                // Solicited SAML2Response
                if (!requestId.equals(inResponseTo)) {
                    // Throwing inside the try lets the catch below log and convert the mismatch in
                    // one place, like other failures.
                    throw new SAML2Exception(new StringBuilder("InResponseTo [").append(inResponseTo)
                            .append("] does not correspond to the AuthnRequest ID [")
                            .append(requestId != null ? requestId : "").append("]").toString());
                } else {
                    if (LOCATION.beDebug()) {
                        LOCATION
                                .debugT(
                                        "SAML2Response contains InResponseTo [{0}] that corresponds to the AuthnRequest ID.",
                                        new Object[] { inResponseTo });
                    }
                }
            } else {
                // Reached when requestId is empty: a solicited response is accepted, and its
                // InResponseTo is only logged at debug level.
                if (inResponseTo != null) {
                    LOCATION
                            .debugT(
                                    "Solicited SAML2Response received (with InResponseTo: {0}), but there is not original request Id to check against.",
                                    new Object[] { inResponseTo });
                }
            }
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "SAML2Response InResponseTo validation failed.",
                    e);
            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000082",
                            "Service Provider has received SAML2Response from Identity Provider [{0}] "
                                    + "whose InResponseTo check failed. Reason: {1}", new Object[] {
                                    trustedIdP.getName(), e.getMessage() });
            loginResult.throwBadCredentialException(e.getMessage(), e);
        }
    }

    /**
     * Checks whether the requested application corresponds to the original URL in the cookie
     *
     * @param originalUrl
     * @throws LoginException
     */
    private void checkOriginalUrl(String originalUrl) throws LoginException
    {
        try {
            String requestedUrl = actualRecipientUrl;

            requestedUrl = new URI(requestedUrl).getPath();

            if (originalUrl == null) {
                throw new SAML2Exception(new StringBuilder("The requested application [")
                        .append(requestedUrl)
                        .append("] does not correspond to the Original URL from the cookie [")
                        .append(originalUrl).append("]").toString());
            }

            originalUrl = new URI(originalUrl).getPath();

            if (!originalUrl.equalsIgnoreCase(requestedUrl)) {
                throw new SAML2Exception(new StringBuilder("The requested application [")
                        .append(requestedUrl)
                        .append("] does not correspond to the Original URL from the cookie [")
                        .append(originalUrl).append("]").toString());
            } else {
                if (LOCATION.beDebug()) {
                    LOCATION
                            .debugT(
                                    "The requested application corresponds to the original URL from the cookie [{0}].",
                                    new Object[] { originalUrl });
                }
            }
        } catch (Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Original URL validation failed.", e);
            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000086",
                            "Service Provider has received SAML2Response from Identity Provider [{0}] "
                                    + "whose Original URL check failed. Reason: {1}",
                            new Object[] { trustedIdP.getName(), e.getMessage() });
            loginResult.throwBadCredentialException(e.getMessage(), e);
        }
    }

    /**
     * Verifies the version of the response. Version 2.0 is expected. If the version is not
     * 2.0, a LoginException is thrown.
     *
     * @throws LoginException
     */
    private void checkVersion() throws LoginException
    {
        // Exactly "2.0", ignoring case, is accepted; a null version fails.
        if (!("2.0".equalsIgnoreCase(saml2Response.getVersion()))) {
            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000022",
                            "Service Provider has received SAML2Response from Identity Provider [{0}] "
                                    + "that has incorrect version: received version = [{1}], expected version = [{2}]",
                            new Object[] { trustedIdP.getName(), saml2Response.getVersion(),
                                    "2.0" });
            loginResult.throwBadCredentialException("SAML2Response has incorrent version.");
        }
    }

    /**
     * Checks signature of SAML2 Response if signed and checks whether it is required. If it is
     * required and it is not signed, a LoginException is thrown.
     *
     * @throws LoginException
     */
    private void checkSignature() throws LoginException
    {
        // The Destination comparison is done only for a signed response; an unsigned response
        // skips it.
        if (saml2Response.isSigned()) {
            LOCATION.debugT("SAML2Response received is signed.");

            // Check the recipient URL (Destination)
            // The destination URL from the SAML2 response should be equal to
            // the actual recipient URL
            String recipientUrl = saml2Response.getDestination();

            // The Destination must match the URL the response was received at according to
            // ServiceProviderUtil.checkRecipientUrl, before the signature itself is checked.
            if (!ServiceProviderUtil.checkRecipientUrl(recipientUrl, actualRecipientUrl)) {
                SimpleLogger
                        .log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000021",
                                "Service Provider has received SAML2Response from Identity Provider [{0}] "
                                        + "whose destination [{1}] does not match requested URL [{2}].",
                                new Object[] { trustedIdP.getName(), recipientUrl,
                                        actualRecipientUrl });
                loginResult
                        .throwBadCredentialException("SAML2Response destination does not match requested Service Provider URL.");
            }

            try {
                // Cryptographic verification is delegated to the shared signature validator using
                // the SP and IdP configuration; any exception it throws becomes a bad-credential
                // failure.
                SAML2CommonServicesManager.getInstance().getSignatureValidator()
                        .validateSignature(saml2Response, localSP, trustedIdP);
                LOCATION.debugT("SAML2Response signature validated successfully.");
            } catch (Exception e) {
                LOCATION
                        .traceThrowableT(Severity.ERROR, "SAML2Response signature verification failed.",
                                e);
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000016",
                        "Service Provider has received SAML2Response from Identity Provider [{0}] that has invalid signature.",
                        trustedIdP.getName());
                loginResult.throwBadCredentialException("SAML2Response signature verification failed.", e);
            }
            // Set only after the destination check and the signature check have each either passed
            // or reported a failure through loginResult.
            signatureValidated = true;

        } else if ((trustedIdP.isToRequireSignedAuthnResponses() == SignatureOption.ALWAYS)
                || ((trustedIdP.isToRequireSignedAuthnResponses() == SignatureOption.FRONT_CHANNEL_ONLY) && isFrontChannelRequest)) {
            // An unsigned response still passes a required-signature rule when the enclosing
            // token's signature was verified, which per the log message is the ArtifactResponse
            // signature.
            if (saml2Response.isParentSAML2TokenSignatureVerified()) {
                LOCATION
                        .debugT(
                                "Service Provider has received SAML2Response from Identity Provider [{0}] that is not signed but the ArtifactResponse has valid signature and the SAML2Response inherits its signature.",
                                new Object[] { trustedIdP.getName() });

            } else {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000015",
                        "Service Provider received SAML2Response that is not signed from Identity Provider [{0}].",
                        trustedIdP.getName());
                loginResult
                        .throwBadCredentialException("Received SAML2Response is not signed but it is required to be signed.");
            }
        }
    }

    /**
     * Checks whether there is an assertion contained in the SAML2 Response and whether it is valid.
     *
     * @return SAML2Assertion object with the required information
     * @throws LoginException
     */
    private SAML2Assertion validateAssertions() throws LoginException
    {
        // Built with the signatureValidated value from checkSignature; one instance checks every
        // candidate assertion.
        AssertionValidationService avs = new AssertionValidationService(localSP, trustedIdP,
                actualRecipientUrl, loginResult, isFrontChannelRequest, saml2Response,
                signatureValidated);
        LoginException loginException = null;
        List<SAML2EncryptedAssertion> encAssertions = saml2Response.getEncryptedAssertions();
        List<SAML2Assertion> plainAssertions = saml2Response.getAssertions();

        // A response needs at least one assertion, encrypted or plain; a null list is treated the
        // same as an empty one.
        if ((encAssertions == null || encAssertions.isEmpty())
                && (plainAssertions == null || plainAssertions.isEmpty())) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000024",
                    "Service Provider has received SAML2Response from Identity Provider [{0}] that contains no SAML2Assertions.",
                    trustedIdP.getName());
            loginResult.throwBadCredentialException("SAML2Response contains no assertions.");
        } else {
            if (LOCATION.beDebug()) {
                LOCATION
                        .debugT(
                                "SAML2Response contains {0} plain and {1} encrypted SAML2 assertion(s).",
                                new Object[] { plainAssertions == null ? 0 : plainAssertions.size(),
                                        encAssertions == null ? 0 : encAssertions.size() });
            }
        }
        // Encrypted assertions are tried first, in list order, and the first one that validates is
        // returned; each failure is kept in loginException and traced.
        if (encAssertions != null && !encAssertions.isEmpty()) {
            LOCATION.debugT("Encrypted assertions received in SAML2Response.");

            for (SAML2EncryptedAssertion encAssertion : encAssertions) {
                try {
                    return avs.validateAssertion(encAssertion);
                } catch (LoginException e) {
                    loginException = e;
                    LOCATION.traceThrowableT(Severity.WARNING, "SAML2Assertion validation failed.", e);
                }
            }
        } else {
            // The WHOLE_ASSERTION encryption requirement is checked only when there are no
            // encrypted assertions at all.
            if (trustedIdP.getRequiredEncryptedAuthnResponseElements() == EncryptionOption.WHOLE_ASSERTION) {
                SimpleLogger
                        .log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000040",
                                "Service Provider has received SAML2Assertion from Identity Provider [{0}] that is not encrypted.",
                                trustedIdP.getName());
                loginResult
                        .throwBadCredentialException("Received SAML2Assertion is not encrypted but it is required to be encrypted.");
            }
        }
        // Plain assertions are tried after every encrypted one has failed; for example, two failed
        // encrypted assertions followed by one valid plain assertion return the plain one.
        if (plainAssertions != null && !plainAssertions.isEmpty()) {
            for (SAML2Assertion assertion : plainAssertions) {
                try {
                    return avs.validateAssertion(assertion);
                } catch (LoginException e) {
                    loginException = e;
                    LOCATION.traceThrowableT(Severity.WARNING, "SAML2Assertion validation failed.", e);
                }
            }
        }
        // Reached only after every candidate has failed, and rethrows the most recent validation
        // failure.
        throw loginException;
    }
}
