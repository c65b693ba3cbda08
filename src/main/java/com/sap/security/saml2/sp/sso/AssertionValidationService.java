/*
 * Checks a SAML 2.0 assertion from a trusted identity provider. When every check passes, it copies
 * the subject, authentication context, session data, attributes and proxy context into the shared
 * LoginResult. The three public validateAssertion overloads take an encrypted assertion to
 * decrypt, a plain one, or raw XML that is tried first as plain and then as encrypted. All of them
 * funnel into the private overload, whose flag marks a wholly encrypted assertion and relaxes the
 * per-element encryption rules. That method runs a fixed chain of checks before extracting
 * anything, and each failure is logged and reported through loginResult.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.IdPProxyContext;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.lib.assertions.SAML2AssertionJxbImpl;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.lib.common.SAML2DataFactoryJxb;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NonStandardDefinedCondition;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2ProxyRestriction;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmationData;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.lib.jaxb.assertion.AssertionType;
import com.sap.security.saml2.lib.xmlsecurity.XMLEncryptionManager;
import com.sap.security.saml2.sp.sso.exception.NameIdMappingFailedException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.io.StringReader;
import java.security.PrivateKey;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.login.LoginException;
import javax.xml.bind.JAXBElement;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Validates a SAML 2.0 assertion from an identity provider at the service
 * provider's side.
 */
class AssertionValidationService {

    /**
     * Trace channel for debug output, path entry and exit, and throwables; numbered security
     * messages go through SimpleLogger with CATEGORY instead.
     */
    private final static Location LOCATION = Location
            .getLocation(AssertionValidationService.class);
    /**
     * The "Authentication" subcategory below Category.SYS_SECURITY; every numbered ASJ.saml20_sp
     * message of this class is written here.
     */
    private final static Category CATEGORY = Category.getCategory(
            Category.SYS_SECURITY, "Authentication");

    /**
     * URL the request actually arrived at. It is compared with the Recipient of a bearer subject
     * confirmation, and only when the request is front-channel.
     */
    private String actualRecipientUrl = null;
    /**
     * Receives every extracted value and carries every failure: the checks call its throw methods,
     * choosing by method between bad-credential, login-failed and name-ID-mapping failures.
     */
    private LoginResult loginResult = null;
    /**
     * Turns on the bearer Recipient check and the FRONT_CHANNEL_ONLY signature requirement; when
     * it is false, both are skipped.
     */
    private boolean isFrontChannelRequest = true;
    /**
     * Set from the constructor's signatureValidated argument and read only by checkSignature, to
     * accept an unsigned assertion when a signature is required.
     */
    private boolean isSAML2ResponseSignatureValid = false; // an unsigned
                                                           // assertion inherits
                                                           // a valid response
                                                           // signature

    private SAML2TrustedIdP trustedIdP = null;
    /**
     * Supplies the SP name (for audience, SPNameQualifier and client ID), the affiliation, the
     * clock skew tolerance and the decryption key.
     */
    private SAML2LocalSP localSP = null;
    /**
     * May be null, in which case the InResponseTo comparison and the parent-token signature
     * fallback are both skipped.
     */
    private SAML2Response saml2Response = null; // used for the InResponseTo
                                                // check and for accepting an
                                                // unsigned assertion whose
                                                // parent token signature is
                                                // verified

    private Set<String> acceptedMethods = new HashSet<String>();

    /**
     * Only stores its arguments and validates nothing, so a null IdP or SP configuration surfaces
     * later as a NullPointerException in the first check that reads it.
     */
    public AssertionValidationService(SAML2LocalSP localSP,
            SAML2TrustedIdP trustedIdP, String actualRecipientUrl,
            LoginResult loginResult, boolean isFrontChannelRequest,
            SAML2Response saml2Response, boolean signatureValidated) {

        // Bearer is the only default method. If a replacement set from setAcceptedMethods lacks
        // every method the IdP sends, all confirmations are skipped and checkSubjectConfirmations
        // fails.
        acceptedMethods.add("urn:oasis:names:tc:SAML:2.0:cm:bearer");

        this.actualRecipientUrl = actualRecipientUrl;
        this.loginResult = loginResult;
        this.isFrontChannelRequest = isFrontChannelRequest;
        this.isSAML2ResponseSignatureValid = signatureValidated;
        this.trustedIdP = trustedIdP;
        this.localSP = localSP;
        this.saml2Response = saml2Response;
    }

    /**
     * Validates an encrypted SAML2Assertion received by the service provider
     * from the identity provider.
     *
     */
    public SAML2Assertion validateAssertion(SAML2EncryptedAssertion encAssertion)
            throws LoginException {

        // The key is fetched before decryption, so a missing or unreadable SP key ends the login
        // as a login failure rather than as a bad credential.
        PrivateKey privateKey = getPrivateKeyForEncryption();

        SAML2Assertion decryptedAssertion = null;

        try {
            // Any exception from decryption, whatever its type, becomes a bad-credential failure
            // with the cause attached.
            decryptedAssertion = encAssertion.decrypt(privateKey);

            LOCATION.debugT("SAML2Assertion successfully decrypted.");

        } catch (Exception e) {
            LOCATION.traceThrowableT(Severity.WARNING,
                    "SAML2Assertion received could not be decrypted.", e);
            // Message 000031 names only the IdP; the exception itself goes to the trace and into
            // the failure.
            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000031",
                            "Service Provider has received SAML2Assertion from "
                                    + "Identity Provider [{0}] that cannot be decrypted.",
                            trustedIdP.getName());
            loginResult
                    .throwBadCredentialException(
                            "SAML2Assertion received could not be decrypted.", e);
            // does not reach this
        }

        // Passing true marks the assertion as wholly encrypted, which later lets a plain subject
        // NameID and plain attributes satisfy the per-element encryption requirements. This
        // overload does not set the IdP name on loginResult, so checkIssuer compares against
        // whatever name loginResult already holds.
        return validateAssertion(decryptedAssertion, true);
    }

    /**
     * Validates the assertion as received by the IdP if it can be derived from
     * its encryption requirements that the assertion is sent plain.
     *
     */
    public SAML2Assertion validateAssertion(SAML2Assertion assertion)
            throws LoginException {

        // Only WHOLE_ASSERTION is enforced here. The subject and attribute options are checked
        // later by getSubjectNameId and checkAttributeEncryptionRequirements, with the encrypted
        // flag false.
        EncryptionOption encRequirement = trustedIdP
                .getRequiredEncryptedAuthnResponseElements();

        // handle the case where the assertion is required to be sent encrypted
        if (encRequirement == EncryptionOption.WHOLE_ASSERTION) {
            // Guarded by beWarning, so the trace text is built only when warnings are traced; the
            // bad-credential failure that follows does not depend on the guard.
            if (LOCATION.beWarning()) {
                LOCATION.warningT("Service Provider has received SAML2Assertion from "
                        + "Identity Provider [{0}] that is not encrypted but "
                        + "is required to be.",
                        new Object[] { trustedIdP.getName() });
            }
            // a suspect login attempt is detected
            loginResult
                    .throwBadCredentialException("Received SAML2Assertion "
                            + "is not encrypted but it is required "
                            + "to be encrypted.");
        }

        // Passing false means the outer envelope counts for nothing, so each per-element
        // encryption requirement must be met by the element itself.
        return validateAssertion(assertion, false);
    }

    /**
     * Parses and validates the String representation of the SAML2Assertion
     * received by the IdP.
     *
     */
    public SAML2Assertion validateAssertion(String assertion,
            SAML2SPConfiguration configuration) throws LoginException {

        SAML2Assertion saml2Assertion = null;
        boolean isEncrypted = false;
        // Plain parsing comes first. Only a SAML2Exception from it leads to the encrypted attempt,
        // and isEncrypted records which attempt produced the result.
        try {
            saml2Assertion = SAML2DataFactoryJxb.getInstance()
                    .createSAML2Assertion(assertion);
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.DEBUG,
                    "Could not parse assertion.", e);
            // Returns null instead of throwing when the text is not a decryptable assertion
            // either, including when the SP key is unavailable; the null check below turns that
            // into a bad-credential failure.
            saml2Assertion = parseEncryptedAssertion(assertion);
            isEncrypted = true;
        }
        if (saml2Assertion == null) {

            // Reached only when both attempts failed: the text was not a plain assertion, and the
            // decrypt-and-unmarshal path also failed.
            loginResult
                    .throwBadCredentialException("Could not parse received SAML2 Assertion: "
                            + assertion);

        } else {
            // The XML serialization is produced only when info tracing is enabled.
            if (LOCATION.beInfo()) {
                LOCATION.infoT("SAML2 Assertion for validation:\n{0}",
                        new Object[] { saml2Assertion.getXMLRepresentation() });
            }
        }

        // Read once and reused for the warning below and for loginResult, whose IdP name
        // checkIssuer later compares with the assertion's Issuer.
        String trustedIdPName = trustedIdP.getName();

        // the assertion must be encrypted if our SP config requires it
        if (trustedIdP.getRequiredEncryptedAuthnResponseElements() == EncryptionOption.WHOLE_ASSERTION
                && !isEncrypted) {
            if (LOCATION.beWarning()) {
                LOCATION.warningT("Service Provider has received SAML2Assertion from "
                        + "Identity Provider [{0}] that is not encrypted but "
                        + "is required to be.",
                        new Object[] { trustedIdPName });
            }
            // a suspect login attempt is detected
            loginResult
                    .throwBadCredentialException("Received SAML2Assertion "
                            + "is not encrypted but it is required "
                            + "to be encrypted.");
        }

        // This must run before the private validateAssertion, because checkIssuer compares against
        // loginResult.getIdpName(). For example, trusted IdP "IdpA" accepts Issuer "IDPA", because
        // that comparison ignores case.
        loginResult.setIdpName(trustedIdPName);

        return validateAssertion(saml2Assertion, isEncrypted);
    }

    /**
     * Tries to parse the assertion (String format) as encrypted assertion and
     * returns the decrypted <code>SAML2Assertion</code> if successful.
     *
     */
    public SAML2Assertion parseEncryptedAssertion(String assertion) {
        // Every failure, of any exception type, yields null; the caller treats null as unparseable
        // input.
        SAML2Assertion saml2Assertion = null;
        try {
            Element decryptedDOMElement = null;
            LOCATION.debugT("Trying to parse encrypted assertion.");
            // A fresh factory is configured on each call; namespace awareness is switched on
            // because the SAML and XML Encryption elements are namespace-qualified.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // the assertion comes from outside: no DTDs or entity expansion
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Any DOCTYPE makes the parse throw, and the catch below turns that into a null
            // result; entity references are not expanded either.
            dbf.setExpandEntityReferences(false);
            InputSource inputSource = new InputSource(new StringReader(
                    assertion));
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document sourceDoc = db.parse(inputSource);
            // The root element is handed whole to the decryptor, so the received text must have
            // the encrypted structure as its document element.
            Element encryptedDOM = sourceDoc.getDocumentElement();

            // A key lookup failure raises a LoginException, which the catch (Exception) below also
            // swallows. The caller then sees it as an unparseable assertion rather than as a
            // configuration failure.
            PrivateKey privateKey = getPrivateKeyForEncryption();

            Node decryptedDOMNode = XMLEncryptionManager
                    .getXMLEncryptionInstance()
                    .decrypt(encryptedDOM, privateKey);
            // If the decrypted node is not an Element, this cast throws ClassCastException, which
            // is handled below like any other parse failure.
            decryptedDOMElement = (Element) decryptedDOMNode;

            // Both the unmarshalled JAXB value and the decrypted DOM element are passed to
            // SAML2AssertionJxbImpl.
            JAXBElement<AssertionType> decryptedAssertion = SAML2JAXBUtils
                    .unmarshalAssertionTokenFromDOM(decryptedDOMElement);

            LOCATION.debugT("Assertion successfully decrypted.");

            saml2Assertion = new SAML2AssertionJxbImpl(
                    decryptedAssertion.getValue(), decryptedDOMElement);

        } catch (Exception e) {
            // Logged only at DEBUG; whether the null result is an error is decided by the caller.
            LOCATION.traceThrowableT(Severity.DEBUG,
                    "Could not parse assertion as encrypted assertion.", e);
        }

        return saml2Assertion;
    }

    /**
     * Validates and returns the assertion received by the IdP.
     *
     * @param isAssertionEncrypted
     *            true if the assertion received is encrypted
     *
     */
    private SAML2Assertion validateAssertion(SAML2Assertion assertion,
            boolean isAssertionEncrypted) throws LoginException {

        // The checks below run in a fixed order and each reports failure through loginResult:
        // version, ID, validity window, subject confirmation, audience, unknown conditions,
        // replay, issuer, then signature, followed by extraction. Values are written to
        // loginResult only after all of them. On a failed login, the subject confirmation expiry,
        // the audit attributes and the IdP name may already have been set, but the remaining
        // values have not.
        if (LOCATION.bePath()) {
            LOCATION.entering("validateAssertion");
        }

        // check SAML2 version
        checkVersion(assertion);

        // check ID availability
        checkId(assertion);

        // validity period must match: no longer valid && not yet valid
        checkValidity(assertion);

        // check subject confirmations
        checkSubjectConfirmations(assertion);

        // audience restriction must contain the local SP
        checkAudience(assertion);

        // assertion must not contain unknown condition
        checkForUnknownConditions(assertion);

        // The SP must check that the unique ID has not been accepted
        // previously.
        checkAlreadyConsumed(assertion);

        // The issuer of the assertion must be equal to the IdP name of the
        // login result.
        checkIssuer(assertion);

        // If the assertion is not signed, the response must be signed.
        checkSignature(assertion);

        // The assertion must contain an AuthnStatement.
        SAML2AuthnStatement authnStatement = getAuthnStatement(assertion);

        // The AuthnStatement must contain an AuthnContext.
        String authnContext = getAuthnContext(authnStatement);

        // extract the subject NameID
        SAML2NameID subjectNameID = getSubjectNameId(assertion,
                isAssertionEncrypted);
        // Comes from whichever the assertion carried: the decrypted EncryptedID, or else the plain
        // NameID.
        String subjectName = subjectNameID.getName();

        String subjectNameIdFormat = subjectNameID.getFormat();
        // A missing or empty Format is recorded as the unspecified format's name. checkAffiliation
        // still sees the raw format, so a NameID without Format is never treated as persistent.
        if (subjectNameIdFormat == null || subjectNameIdFormat.length() == 0) {
            subjectNameIdFormat = SAML2NameIdFormat.UNSPECIFIED.getName();
            LOCATION.debugT("Subject NameIdFormat is not specified in the SAML2Assertion. "
                    + "NameIdFormat [unspecified] is used.");
        }

        // Both qualifiers may be null and are passed to loginResult unchanged.
        String subjectNameIdSPNameQualifier = subjectNameID.getSPNameQualifier();
        String subjectNameQualifier = subjectNameID.getNameQualifier();

        // check the encryption requirements for attributes
        checkAttributeEncryptionRequirements(assertion, isAssertionEncrypted);

        // check for encrypted attributes
        hasEncryptedAttributes(assertion);

        // The SP must validate <Subject>/<NameID> with element's
        // @SPNameQualifier
        checkAffiliation(subjectNameID);

        // May be null or empty; getSessionIndex only logs that case, so the client ID below is
        // composed from the value as it is.
        String sessionIndex = getSessionIndex(authnStatement);

        // Derived from the session index, the local SP name and the trusted IdP name together, and
        // stored in loginResult as the cluster-wide client ID.
        String clientId = ServiceProviderUtil
                .composeClientContextAlias(sessionIndex, localSP.getName(),
                        trustedIdP.getName());

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Generated Cluster-wide Client ID: {0}",
                    new Object[] { clientId });
        }

        // extract SessionNotOnOrAfter
        Date sessionNotOnOrAfter = authnStatement.getSessionNotOnOrAfter();

        if (LOCATION.beDebug()) {
            LOCATION.debugT("SessionNotOnOrAfter in SAML2Assertion: {0}",
                    new Object[] { sessionNotOnOrAfter });
        }

        // Null when the assertion has no ProxyRestriction and the statement lists no
        // authenticating authorities; loginResult then receives null.
        IdPProxyContext idpProxyContext = getIdPProxyContext(assertion,
                authnStatement);

        // extract assertion attributes
        AttributeValues assertionAttributes = getAssertionAttributes(assertion);

        // Reached only after every check and extraction above has completed without a reported
        // failure.
        loginResult.setAuthenticationContext(authnContext);
        loginResult.setPrincipalNameId(subjectName);
        loginResult.setPrincipalNameIdFormat(subjectNameIdFormat);
        // SPProvidedID is taken straight from the NameID and may be null.
        loginResult.setNameIdSPProvidedId(subjectNameID.getSPProvidedID());

        loginResult
                .setSubjectNameIdSPNameQualifier(subjectNameIdSPNameQualifier);
        loginResult.setSubjectNameIdNameQualifier(subjectNameQualifier);
        loginResult.setAssertionAttributes(assertionAttributes);
        loginResult.setClusterWideClientID(clientId);
        loginResult.setSessionIndex(sessionIndex);
        // SessionNotOnOrAfter comes from the first AuthnStatement only and may be null.
        loginResult.setSessionNotOnOrAfter(sessionNotOnOrAfter);
        loginResult.setIdpProxyContext(idpProxyContext);

        if (LOCATION.beDebug()) {
            LOCATION.debugT("SAML2Assertion successfully validated: \n{0}",
                    new Object[] { assertion.getXMLRepresentation() });
        }

        if (LOCATION.bePath()) {
            LOCATION.exiting("validateAssertion");
        }

        // Returns the same instance that was checked; for encrypted input this is the decrypted
        // assertion.
        return assertion;
    }

    /**
     * A failed extraction is reported as a name-ID-mapping failure, unlike the structural checks,
     * which report bad credentials.
     */
    private AttributeValues getAssertionAttributes(SAML2Assertion assertion)
            throws LoginException, NameIdMappingFailedException {

        AttributeValues assertionAttributes = null;

        try {

            // The key is fetched only when some attribute statement holds EncryptedAttribute
            // elements; otherwise null is passed, so an SP without an encryption key can still
            // read plain attributes.
            assertionAttributes = SAML2Utils.extractAttributeValues(assertion,
                    hasEncryptedAttributes(assertion) ? getPrivateKeyForEncryption() : null);

            // The audit data is filled here, before loginResult.setAssertionAttributes runs, so it
            // holds the attributes even if a later step fails.
            loginResult.getAuditData().setAttrValues(assertionAttributes);

            if (LOCATION.beDebug()) {
                LOCATION.debugT("SAML2Assertion attributes received: {0}",
                        new Object[] { assertionAttributes });
            }
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Could not extract attributes from SAML2Assertion.", e);
            SimpleLogger
                    .log(Severity.ERROR,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000030",
                            "Service Provider has received SAML2Assertion from "
                                    + "Identity Provider [{0}] but could not "
                                    + "extract its attributes. Reason: {1}",
                            trustedIdP.getName(), e.getMessage());
            // The SAML2Exception message is appended to the failure text and is also logged as
            // message 000030.
            loginResult.throwNameIDMappingFailedException(
                    "Could not extract assertion attributes." + " " + e.getMessage(), e);
        }
        return assertionAttributes;
    }

    /**
     * Compares the Conditions window with the current time, widened on both sides by the SP clock
     * skew tolerance; a bound that is absent is not checked. With a tolerance of 120 seconds and
     * NotBefore 10:00:00, a current time of 09:58:30 passes, because 09:58:30 plus 120 s is
     * 10:00:30, which is not earlier than 10:00:00.
     */
    private void checkValidity(SAML2Assertion assertion) throws LoginException {

        Date now = Calendar.getInstance().getTime();
        long currentTime = now.getTime();

        // Computed in int arithmetic, so a tolerance above 2,147,483 seconds would wrap around;
        // zero disables the tolerance.
        int clockSkewToleranceInMillis = localSP
                .getClockSkewToleranceInSeconds() * 1000;

        Date condNotBefore = assertion.getConditionsNotBefore();
        if (condNotBefore != null
                && (currentTime + clockSkewToleranceInMillis) < condNotBefore
                        .getTime()) {
            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000039",
                            "Service Provider has received SAML2Assertion from "
                                    + "Identity Provider [{0}] that is not yet valid. "
                                    + "ConditionsNotBefore: [{1}], current time: [{2}].",
                            trustedIdP.getName(), condNotBefore, now);
            // time skew exceeded
            loginResult.throwBadCredentialException("SAML2Assertion is "
                    + "not yet valid.");
        }

        // Uses "greater than", so the exact edge still passes. With NotOnOrAfter 10:00:00 and 120
        // s tolerance, 10:02:00.000 is accepted and 10:02:00.001 is rejected.
        Date condNotAfter = assertion.getConditionsNotOnOrAfter();
        if (condNotAfter != null
                && (currentTime - clockSkewToleranceInMillis) > condNotAfter
                        .getTime()) {
            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000038",
                            "Service Provider has received SAML2Assertion from "
                                    + "Identity Provider [{0}] that has expired. "
                                    + "ConditionsNotOnOrAfter: [{1}], current time: [{2}].",
                            trustedIdP.getName(), condNotAfter, now);
            // time skew exceeded
            loginResult.throwBadCredentialException("SAML2Assertion has "
                    + "expired.");
        }
    } // end validation of validity period

    /**
     * Accepts the first SubjectConfirmation that passes every test and stops there. A confirmation
     * is skipped with a warning for an unaccepted method, missing SubjectConfirmationData, a
     * future NotBefore, an expired NotOnOrAfter, or a non-matching front-channel Recipient. An
     * InResponseTo mismatch, or a missing NotOnOrAfter on a non holder-of-key confirmation, fails
     * the whole assertion at once, even if a later confirmation would be valid.
     */
    private void checkSubjectConfirmations(SAML2Assertion assertion)
            throws LoginException {

        // Set true only just before one of the two break statements; if the loop ends any other
        // way, including on an empty list, the check fails after the loop.
        boolean isSubjectDataValid = false;

        SAML2SubjectConfirmation subjectConf = null;
        SAML2SubjectConfirmationData subjectConfData = null;

        Date now = Calendar.getInstance().getTime();
        long currentTime = now.getTime();

        // The same int millisecond tolerance as in checkValidity, applied to NotBefore,
        // NotOnOrAfter and the stored expiry.
        int clockSkewToleranceInMillis = localSP
                .getClockSkewToleranceInSeconds() * 1000;

        List<SAML2SubjectConfirmation> subjectData = assertion
                .getSubjectConfirmations();

        for (Iterator<SAML2SubjectConfirmation> iterator = subjectData
                .iterator(); iterator.hasNext();) {
            // The method test is exact HashSet membership, so a method URI that differs only in
            // case is not accepted.
            subjectConf = iterator.next();

            // Method must be one of the supported methods.
            if (!acceptedMethods.contains(subjectConf.getMethod())) {
                SimpleLogger
                        .log(Severity.WARNING,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.000090",
                                "Service Provider has received SAML2Assertion from "
                                        + "Identity Provider [{0}] that contains SubjectConfirmation method [{1}] "
                                        + "which is not supported. Supported methods: {2}",
                                new Object[] { trustedIdP.getName(),
                                        subjectConf.getMethod(),
                                        acceptedMethods });
                continue;
            }

            subjectConfData = subjectConf.getSubjectConfirmationData();
            if (subjectConfData == null) {
                SimpleLogger
                        .log(Severity.WARNING,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.000095",
                                "Service Provider has received SAML2Assertion from "
                                        + "Identity Provider [{0}] that does not contain SubjectConfirmationData element "
                                        + "inside the validated SubjectConfirmation.",
                                trustedIdP.getName());
                continue;
            }

            // InResponseTo must correspond to the InResponseTo contained in
            // the response in case there is a response.
            String inResponseTo = subjectConfData.getInResponseTo();
            // Null on both sides counts as a match; otherwise the values must be equal exactly.
            // For example, a response InResponseTo "_r1" with no InResponseTo on the confirmation
            // fails the login.
            boolean inResponseToCorresponds = false;
            if (saml2Response != null) {
                if (saml2Response.getInResponseTo() == null) {
                    inResponseToCorresponds = (inResponseTo == null);
                } else {
                    inResponseToCorresponds = saml2Response.getInResponseTo()
                            .equals(inResponseTo);
                }
                if (!inResponseToCorresponds) {
                    SimpleLogger
                            .log(Severity.WARNING,
                                    CATEGORY,
                                    LOCATION,
                                    "ASJ.saml20_sp.000085",
                                    "Service Provider has received SAML2Assertion from "
                                            + "Identity Provider [{0}] that contains InResponseTo [{1}] "
                                            + "not corresponding to the SAML2Response InResponseTo [{2}].",
                                    new Object[] { trustedIdP.getName(),
                                            inResponseTo,
                                            saml2Response.getInResponseTo() });
                    // Unlike the skips elsewhere in the loop, a mismatch fails the login instead
                    // of trying the next confirmation.
                    loginResult
                            .throwBadCredentialException("SAML2Assertion InResponseTo "
                                    + "does not correspond to the SAML2Response "
                                    + "InResponseTo.");
                }
            }

            // Check conditions if present.

            Date confDataNotBefore = subjectConfData.getNotBefore();
            Date confDataNotAfter = subjectConfData.getNotOnOrAfter();

            // Holder-of-key can only get this far if setAcceptedMethods added its URI, since the
            // default set holds only bearer.
            boolean isHOK = ("urn:oasis:names:tc:SAML:2.0:cm:holder-of-key"
                    .equals(subjectConf.getMethod()));

            // NotBefore
            if (confDataNotBefore != null
                    && (currentTime + clockSkewToleranceInMillis) < confDataNotBefore
                            .getTime()) {
                SimpleLogger
                        .log(Severity.WARNING,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.000058",
                                "Service Provider has received SAML2Assertion from "
                                        + "Identity Provider [{0}] whose subject confirmation is not yet valid. "
                                        + "ConditionsNotBefore: [{1}], current time: [{2}].",
                                trustedIdP.getName(), confDataNotBefore, now);
                // this method might not work but others might ->
                // continue
                continue;
            }

            // NotOnOrAfter
            if (confDataNotAfter == null) {
                // A holder-of-key confirmation without NotOnOrAfter is accepted at once. It skips
                // the Recipient test and leaves loginResult's subject confirmation expiry unset.
                if (isHOK) {
                    isSubjectDataValid = true;
                    break;
                }
                SimpleLogger
                        .log(Severity.WARNING,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.000037",
                                "Service Provider has received SAML2Assertion from "
                                        + "Identity Provider [{0}] that does not specify SubjectConfDataNotOnOrAfter.",
                                trustedIdP.getName());

                // For any other method, a missing NotOnOrAfter fails the whole assertion rather
                // than moving on to the next confirmation.
                loginResult
                        .throwBadCredentialException("SAML2Assertion does not specify "
                                + "SubjectConfDataNotOnOrAfter.");
            } else {
                // The same tolerance and "greater than" rule as the Conditions NotOnOrAfter test
                // in checkValidity.
                if ((currentTime - clockSkewToleranceInMillis) > confDataNotAfter
                        .getTime()) {
                    SimpleLogger
                            .log(Severity.WARNING,
                                    CATEGORY,
                                    LOCATION,
                                    "ASJ.saml20_sp.000057",
                                    "Service Provider has received SAML2Assertion from "
                                            + "Identity Provider [{0}] whose subject confirmation has expired. "
                                            + "ConditionsNotOnOrAfter: [{1}], current time: [{2}].",
                                    trustedIdP.getName(), confDataNotAfter, now);
                    // this method might not work but others might ->
                    // continue
                    continue;
                }
            }

            // Recipient must match if the method is Bearer.
            if ("urn:oasis:names:tc:SAML:2.0:cm:bearer"
                    .equals(subjectConf.getMethod())) {

                // in case of front-channel request
                if (isFrontChannelRequest) {

                    // A null Recipient is passed to checkRecipientUrl unchanged; how null is
                    // treated is decided there.
                    String recipientUrl = subjectConfData.getRecipient();

                    // Back-channel requests skip this block entirely, so their bearer
                    // confirmations are accepted without any Recipient comparison.
                    if (!ServiceProviderUtil.checkRecipientUrl(recipientUrl,
                            actualRecipientUrl)) {
                        SimpleLogger
                                .log(Severity.WARNING,
                                        CATEGORY,
                                        LOCATION,
                                        "ASJ.saml20_sp.000081",
                                        "Service Provider has received SAML2Assertion from "
                                                + "Identity Provider [{0}] whose recipient URL [{1}] "
                                                + "does not match requested URL [{2}].",
                                        new Object[] { trustedIdP.getName(),
                                                recipientUrl,
                                                actualRecipientUrl });
                        // no recipient specified in bearer method
                        // or recipient
                        // url does not match the actual recipient
                        // url ->
                        // continue
                        continue;
                    }
                } // in case of back-channel request the recipient
                  // check is inappropriate
            }

            // the subject data seems valid.
            isSubjectDataValid = true;

            // store the not on or after information about the subject
            // confirmation
            if (confDataNotAfter != null) {
                // The stored expiry already includes the tolerance: NotOnOrAfter 10:05:00 with 120
                // s tolerance stores 10:07:00. A new Date object is stored, not the assertion's
                // own.
                loginResult
                        .setSubjectConfirmationNotOnOrAfter(new Date(
                                confDataNotAfter.getTime()
                                        + clockSkewToleranceInMillis));
            }
            // Only the first valid confirmation is used; the ones after it are never examined.
            break; // check is finished

        }

        // Also reached when the list is empty or when every entry was skipped.
        if (!isSubjectDataValid) {
            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000041",
                            "Service Provider has received SAML2Assertion from "
                                    + "Identity Provider [{0}] but none of its subject confirmations is valid.",
                            trustedIdP.getName());
            loginResult
                    .throwBadCredentialException("None of the subject confirmations in the "
                            + "SAML2Assertion is valid.");
            // does not reach the following code
        }
    }

    /**
     * A signature that is present must validate against the SP and trusted IdP configuration,
     * whatever the IdP's signing requirement. If the assertion is unsigned, the requirement
     * decides. ALWAYS, or FRONT_CHANNEL_ONLY on a front-channel request, demands a signature,
     * which may be inherited from a validated response or a verified parent token. Any other
     * combination accepts the unsigned assertion.
     */
    private void checkSignature(SAML2Assertion assertion) throws LoginException {

        if (assertion.isSigned()) {
            // check signature
            try {
                // An invalid signature (SAML2Exception) is a bad credential. An unreadable IdP
                // certificate (SAML2ConfigurationException) is a login failure, marking a
                // configuration problem rather than bad input.
                SAML2CommonServicesManager.getInstance().getSignatureValidator()
                        .validateSignature(assertion, localSP, trustedIdP);

            } catch (SAML2Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR,
                        "Signature validation of SAML2Assertion failed.", e);
                SimpleLogger
                        .log(Severity.WARNING,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.000042",
                                "Service Provider has received SAML2Assertion from "
                                        + "Identity Provider [{0}] that has invalid signature.",
                                trustedIdP.getName());
                loginResult
                        .throwBadCredentialException("Signature validation of SAML2Assertion "
                                + "failed.", e);

            } catch (SAML2ConfigurationException e) {
                LOCATION.traceThrowableT(Severity.ERROR,
                        "Cannot read trusted Identity Provider certificate " +
                                "for signature.", e);
                SimpleLogger
                        .log(Severity.ERROR,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.000110",
                                "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.",
                                trustedIdP.getName());
                loginResult
                        .throwLoginFailedException("Cannot read trusted Identity Provider " +
                                "certificate for signature.", e);
            }
        } else {
            // For example, FRONT_CHANNEL_ONLY with a back-channel request makes this condition
            // false, so an unsigned assertion passes with no further test.
            if (trustedIdP.isToRequireSignedAssertions() == SignatureOption.ALWAYS
                    || (trustedIdP.isToRequireSignedAssertions() == SignatureOption.FRONT_CHANNEL_ONLY && isFrontChannelRequest)) {
                if (isSAML2ResponseSignatureValid) {
                    if (LOCATION.beDebug()) {
                        LOCATION.debugT("Service Provider has received "
                                + "SAML2Assertion from Identity Provider [{0}] "
                                + "that is not signed but the SAML2Response has "
                                + "valid signature and the SAML2Assertion "
                                + "inherits its signature.",
                                new Object[] { trustedIdP.getName() });
                    }
                } else {
                    // Second fallback, used when the response signature flag is false: the
                    // response reports that the signature of its enclosing token, which the log
                    // text names ArtifactResponse, was verified.
                    if (saml2Response != null && saml2Response.isParentSAML2TokenSignatureVerified()) {
                        LOCATION.debugT("Service Provider has received "
                                + "SAML2Assertion from Identity Provider [{0}] "
                                + "that is not signed but the ArtifactResponse has "
                                + "valid signature and the SAML2Assertion "
                                + "inherits its signature.",
                                new Object[] { trustedIdP.getName() });
                    } else {
                        SimpleLogger
                                .log(Severity.WARNING,
                                        CATEGORY,
                                        LOCATION,
                                        "ASJ.saml20_sp.000043",
                                        "Service Provider has received "
                                                + "SAML2Assertion from Identity Provider [{0}] "
                                                + "that is not signed.",
                                        trustedIdP.getName());
                        loginResult
                                .throwBadCredentialException("SAML2Assertion is not signed but it is "
                                        + "required to be signed.");
                    }
                }
            } // else { } signature is optional -> OK.
        }
    }

    /**
     * The Issuer must be present and non-empty, and must equal loginResult.getIdpName() ignoring
     * case. On the String entry point, that name is the trusted IdP name set just before
     * validation starts.
     */
    private void checkIssuer(SAML2Assertion assertion) throws LoginException {

        SAML2NameID issuerNameId = assertion.getIssuer();
        if (issuerNameId == null || issuerNameId.getName() == null
                || issuerNameId.getName().length() == 0) {
            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000044",
                            "Service Provider has received SAML2Assertion from "
                                    + "Identity Provider [{0}] that does not specify an issuer.",
                            trustedIdP.getName());
            loginResult
                    .throwBadCredentialException("SAML2Assertion does not specify an issuer.");
        } else {
            // equalsIgnoreCase returns false for a null argument, so if loginResult holds no IdP
            // name, every non-empty issuer fails here.
            if (!issuerNameId.getName().equalsIgnoreCase(
                    loginResult.getIdpName())) {

                SimpleLogger
                        .log(Severity.WARNING,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.000045",
                                "Service Provider has received SAML2Assertion from "
                                        + "Identity Provider [{0}] whose issuer [{1}] does not match the "
                                        + "SAML2Response issuer [{2}].",
                                new Object[] { trustedIdP.getName(),
                                        issuerNameId.getName(),
                                        trustedIdP.getName() });
                loginResult
                        .throwBadCredentialException("SAML2Assertion issuer does not match "
                                + "SAML2Response issuer.");
            }
        }
    }

    /**
     * Returns the decrypted EncryptedID when one is present, else the plain NameID. A plain NameID
     * is rejected when the IdP requires encrypted subject NameIDs, unless the whole assertion was
     * encrypted; it is also rejected when it is absent or its name is null.
     */
    @SuppressWarnings("deprecation")
    private SAML2NameID getSubjectNameId(SAML2Assertion assertion,
            boolean wasAssertionEncrypted) throws LoginException {

        // if the assertion requires encrypted subject NameID but it
        // is sent as plain then fail

        EncryptionOption encRequirement = trustedIdP
                .getRequiredEncryptedAuthnResponseElements();

        // An EncryptedID takes priority; when one is present, the plain NameID and the NameID
        // encryption requirement are not consulted.
        SAML2EncryptedNameID encNameId = assertion.getEncryptedSubjectNameID();

        SAML2NameID subjectNameID = null;

        if (encNameId != null) {

            // retrieve the private key for encryption
            PrivateKey privateKey = getPrivateKeyForEncryption();

            try {
                // Any exception from decryption, not only cryptographic ones, becomes a
                // bad-credential failure with the cause attached.
                subjectNameID = encNameId.decrypt(privateKey);

                if (LOCATION.beDebug()) {
                    LOCATION.debugT("Subject NameID [{0}] successfully decrypted.",
                            new Object[] { subjectNameID });
                }

            } catch (Exception e) {
                LOCATION.traceThrowableT(Severity.WARNING,
                        "Subject NameID in SAML2Assertion could not be decrypted.",
                        e);
                SimpleLogger
                        .log(Severity.WARNING,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.000033",
                                "Service Provider has received SAML2Assertion from "
                                        + "Identity Provider [{0}] whose Subject Name ID could not be decrypted.",
                                trustedIdP.getName());
                loginResult
                        .throwBadCredentialException("Subject NameID in SAML2Assertion could not be "
                                + "decrypted.", e);
                // does not reach the following code
            }
        } else {

            // Only these two options demand an encrypted NameID. WHOLE_ASSERTION is enforced by
            // the public entry points, and ATTRIBUTES places no demand on the NameID.
            if (encRequirement == EncryptionOption.SUBJECT_NAME_ID
                    || encRequirement == EncryptionOption.SUBJECT_NAME_ID_AND_ATTRIBUTES) {

                // When the whole assertion arrived encrypted, the outer encryption covered this
                // NameID, so the plain form is accepted.
                if (!wasAssertionEncrypted) {
                    SimpleLogger
                            .log(Severity.WARNING,
                                    CATEGORY,
                                    LOCATION,
                                    "ASJ.saml20_sp.000034",
                                    "Service Provider has received SAML2Assertion from "
                                            + "Identity Provider [{0}] whose Subject Name ID is not encrypted.",
                                    trustedIdP.getName());
                    loginResult
                            .throwBadCredentialException("SAML2Assertion contains not encrypted "
                                    + "Subject NameID.");
                } else {
                    if (LOCATION.beDebug()) {
                        LOCATION.debugT("Service Provider is configured to require "
                                + "encrypted Subject Name ID. The plain Subject Name ID "
                                + "is accepted because the whole assertion "
                                + "is encrypted");
                    }
                }
            }

            subjectNameID = assertion.getSubjectNameID();
            // Only a null name is rejected here; an empty name string passes on to loginResult.
            if (subjectNameID == null || subjectNameID.getName() == null) {
                SimpleLogger
                        .log(Severity.WARNING,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.000032",
                                "Service Provider has received SAML2Assertion from "
                                        + "Identity Provider [{0}] that does not specify Subject Name ID.",
                                trustedIdP.getName());
                loginResult
                        .throwBadCredentialException("SAML2Assertion does not specify Subject NameID.");
            }

            if (LOCATION.beDebug()) {
                LOCATION.debugT("Subject Name ID in SAML2Assertion: {0}",
                        new Object[] { subjectNameID });
            }
        }

        return subjectNameID;
    }

    /**
     * For PERSISTENT subjects, verifies the SPNameQualifier of the subject
     * NameID against the affiliation of the SP or, if the SP has no
     * affiliation, against the name of the SP.
     */
    private void checkAffiliation(SAML2NameID subjectNameID)
            throws LoginException {

        // The format test ignores case, and a null format never matches. The outcomes are: no
        // qualifier and no SP affiliation passes; no qualifier but an SP affiliation fails; a
        // qualifier with no affiliation must equal the SP name; a qualifier with an affiliation
        // must equal the affiliation. For example, SP affiliation "GroupA" accepts qualifier
        // "groupa" but rejects the SP's own name.
        if (SAML2NameIdFormat.PERSISTENT.getName().equalsIgnoreCase(
                subjectNameID.getFormat())) {

            String receivedAffiliation = subjectNameID.getSPNameQualifier();

            String myAffiliation = localSP.getAffiliation();

            // Null and empty qualifiers are treated alike, and so are null and empty affiliations.
            if (receivedAffiliation == null
                    || receivedAffiliation.length() == 0) {
                // received NameID is not qualified

                if (myAffiliation == null || myAffiliation.length() == 0) {
                    // we do not have affiliation -> OK to have received NameId
                    // not qualified
                } else {

                    SimpleLogger
                            .log(Severity.WARNING,
                                    CATEGORY,
                                    LOCATION,
                                    "ASJ.saml20_sp.000048",
                                    "Service Provider has received SAML2Assertion from "
                                            + "Identity Provider [{0}] that does not specify the "
                                            + "Service Provider affiliation as SPNameQualifier.",
                                    new Object[] { trustedIdP.getName(),
                                            myAffiliation });
                    loginResult
                            .throwBadCredentialException("SAML2Assertion does not specify "
                                    + "Service Provider affiliation.");

                }
            } else {
                // received NameID is qualified

                if (myAffiliation == null || myAffiliation.length() == 0) {
                    // we do not have affiliation -> verify name of SP
                    if (!receivedAffiliation.equalsIgnoreCase(localSP.getName())) {
                        SimpleLogger
                                .log(Severity.WARNING,
                                        CATEGORY,
                                        LOCATION,
                                        "ASJ.saml20_sp.000046",
                                        "Service Provider has received SAML2Assertion from "
                                                + "Identity Provider [{0}] whose SPNameQualifier [{1}] does not match "
                                                + "the Service Provider name [{2}].",
                                        new Object[] { trustedIdP.getName(),
                                                receivedAffiliation,
                                                localSP.getName() });
                        loginResult
                                .throwBadCredentialException("SPNameQualifier in SAML2Assertion does not "
                                        + "match Service Provider name.");
                    } else {
                        if (LOCATION.beDebug()) {
                            LOCATION.debugT("SPNameQualifier received [{0}] matches "
                                    + "Service Provider name [{1}].",
                                    new Object[] { receivedAffiliation,
                                            localSP.getName() });
                        }
                    }
                } else {
                    // verify affiliation
                    if (!receivedAffiliation.equalsIgnoreCase(myAffiliation)) {

                        SimpleLogger
                                .log(Severity.WARNING,
                                        CATEGORY,
                                        LOCATION,
                                        "ASJ.saml20_sp.000047",
                                        "Service Provider has received SAML2Assertion from "
                                                + "Identity Provider [{0}] whose SPNameQualifier [{1}] does not match "
                                                + "the Service Provider affiliation [{2}].",
                                        new Object[] { trustedIdP.getName(),
                                                receivedAffiliation,
                                                myAffiliation });
                        loginResult
                                .throwBadCredentialException("SPNameQualifier in SAML2Assertion does not "
                                        + "match Service Provider affiliation.");

                    } else {
                        if (LOCATION.beDebug()) {
                            LOCATION.debugT("SPNameQualifier [{0}] in SAML2Assertion matches "
                                    + "Service Provider affiliation [{1}].",
                                    new Object[] { receivedAffiliation,
                                            myAffiliation });
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks existence of encrypted attributes and return accordingly true or
     * false.
     *
     */
    private boolean hasEncryptedAttributes(SAML2Assertion assertion) {

        // Returns true at the first statement with a non-empty EncryptedAttribute list; a null
        // statement list or null attribute lists count as none.
        List<SAML2AttributeStatement> attributeStatements = assertion
                .getAttributeStatements();
        if (attributeStatements != null) {
            for (SAML2AttributeStatement statement : attributeStatements) {
                List<SAML2EncryptedAttribute> attrs = statement
                        .getEncryptedAttributes();
                if (attrs != null && !attrs.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private SAML2AuthnStatement getAuthnStatement(SAML2Assertion assertion)
            throws LoginException {

        List<SAML2AuthnStatement> authnStatements = assertion
                .getAuthnStatement();

        // A null list and an empty list both fail.
        if (authnStatements == null || authnStatements.size() == 0) {

            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000049",
                            "Service Provider has received SAML2Assertion from "
                                    + "Identity Provider [{0}] that does not contain any authentication statements.",
                            trustedIdP.getName());
            loginResult
                    .throwBadCredentialException("SAML2Assertion does not contain "
                            + "any authentication statements.");

        }

        // Only the first AuthnStatement supplies the context, session index, SessionNotOnOrAfter
        // and authenticating authorities; any later statements are ignored.
        SAML2AuthnStatement authnStatement = authnStatements.get(0); // we
                                                                     // process
                                                                     // first
                                                                     // one
                                                                     // only

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Authentication statement in SAML2Assertion: {0}",
                    new Object[] { authnStatement });
        }
        return authnStatement;
    }

    /**
     * Extracts the authentication context from the authentication statement and
     * returns it.
     *
     */
    private String getAuthnContext(SAML2AuthnStatement authnStatement)
            throws LoginException {

        // Only AuthnContextClassRef is read, and a null or empty class reference fails the login.
        String authnContext = authnStatement.getAuthnContextClassRef();

        if (authnContext == null || authnContext.length() == 0) {

            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000050",
                            "Service Provider has received SAML2Assertion from "
                                    + "Identity Provider [{0}] that does not specify an authentication context.",
                            trustedIdP.getName());
            loginResult
                    .throwBadCredentialException("SAML2Assertion does not specify authentication "
                            + "context.");
        }

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Authentication context in SAML2Assertion: {0}",
                    new Object[] { authnContext });
        }

        return authnContext;

    }

    /**
     * Applies only when the IdP requires encrypted attributes (ATTRIBUTES or
     * SUBJECT_NAME_ID_AND_ATTRIBUTES) and the assertion was not wholly encrypted. In that case,
     * any statement holding a plain Attribute fails the login. Statements holding only
     * EncryptedAttribute elements pass, and so does an assertion with no attributes.
     */
    private void checkAttributeEncryptionRequirements(SAML2Assertion assertion,
            boolean wasAssertionEncrypted) throws LoginException {

        // if the assertion requires encrypted attributes but it is sent as
        // plain then fail

        EncryptionOption encRequirement = trustedIdP
                .getRequiredEncryptedAuthnResponseElements();
        // if all attributes are required plain then this code can be skipped
        if (encRequirement == EncryptionOption.ATTRIBUTES
                || encRequirement == EncryptionOption.SUBJECT_NAME_ID_AND_ATTRIBUTES) {

            if (!wasAssertionEncrypted) {

                List<SAML2AttributeStatement> attributeStatements = assertion
                        .getAttributeStatements();

                List<SAML2Attribute> plainAttributes = null;
                for (SAML2AttributeStatement statement : attributeStatements) {
                    // Checked per statement, so a plain Attribute in any statement, even the last
                    // one, fails the whole assertion.
                    plainAttributes = statement.getAttributes();

                    if (plainAttributes != null && !plainAttributes.isEmpty()) {
                        // assertion attributes are not encrypted
                        SimpleLogger
                                .log(Severity.WARNING,
                                        CATEGORY,
                                        LOCATION,
                                        "ASJ.saml20_sp.000051",
                                        "Service Provider has received SAML2Assertion from "
                                                + "Identity Provider [{0}] that contains not encrypted attributes.",
                                        trustedIdP.getName());
                        loginResult
                                .throwBadCredentialException("SAML2Assertion attributes are not encrypted.");

                    }
                }
            } else {
                // The whole-assertion encryption is treated as covering every attribute, so no
                // per-statement inspection happens.
                LOCATION.debugT("SAML2Assertion attributes are considered as encrypted "
                        + "because the whole SAML2Assertion is encrypted.");
            }
        }
    }

    /**
     * A missing session index is logged at INFO, not rejected; null or empty is returned and flows
     * into the client ID and loginResult.
     */
    private String getSessionIndex(SAML2AuthnStatement authnStatement)
            throws LoginException {

        String sessionIndex = authnStatement.getSessionIndex();

        if (sessionIndex == null || sessionIndex.length() == 0) {
            // in this case cannot use session index for LogoutRequest.

            SimpleLogger
                    .log(Severity.INFO,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000052",
                            "Service Provider has received SAML2Assertion from "
                                    + "Identity Provider [{0}] whose authentication statement does not "
                                    + "specify session index.",
                            trustedIdP.getName());
        } else {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("Session Index in SAML2Assertion: {0}",
                        new Object[] { sessionIndex });
            }
        }

        return sessionIndex;
    }

    /**
     * Replay detection is delegated to the consumed-assertion service. Both a positive answer and
     * a failure of the lookup itself are reported as bad-credential failures.
     */
    private void checkAlreadyConsumed(SAML2Assertion assertion)
            throws LoginException {
        try {

            if (SAML2CommonServicesManager.getInstance()
                    .getConsumedAssertionService().isAlreadyConsumed(assertion)) {
                SimpleLogger
                        .log(Severity.WARNING,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.000028",
                                "Service Provider has received SAML2Assertion from "
                                        + "Identity Provider [{0}] that is already consumed.",
                                trustedIdP.getName());
                loginResult
                        .throwBadCredentialException("SAML2Assertion received is already consumed.");
            }
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Already consumed assertion check failed.", e);
            SimpleLogger
                    .log(Severity.ERROR,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000029",
                            "Service Provider has received SAML2Assertion from "
                                    + "Identity Provider [{0}] but could not check whether it is "
                                    + "already consumed. Reason: {1}",
                            trustedIdP.getName(), e.getMessage());

            // The SAML2Exception message is appended to the failure text, and the exception is
            // attached as the cause.
            loginResult
                    .throwBadCredentialException("Already consumed assertion "
                            + "check failed." + " " + e.getMessage(), e);
        }
    }

    /**
     * The audience list must contain the local SP name exactly; List.contains uses String.equals,
     * so, unlike the issuer comparison, case matters. A null or empty list fails, and audiences
     * ["SP1"] for SP "sp1" are rejected.
     */
    private void checkAudience(SAML2Assertion assertion) throws LoginException {
        List<String> audience = assertion.getConditionsAudienceRestriction();

        // verify that sp matches any of the specified audiences
        if (audience == null || !audience.contains(localSP.getName())) {
            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000053",
                            "Service Provider has received SAML2Assertion from "
                                    + "Identity Provider [{0}] whose audience "
                                    + "restriction [{1}] does not specify the current Service Provider [{2}].",
                            trustedIdP.getName(), audience, localSP.getName());
            loginResult
                    .throwBadCredentialException("Service Provider does not match "
                            + "specified audience in the SAML2Assertion.");
        }
    }

    /**
     * Any condition outside the standard SAML set fails the login, whatever its content; a null or
     * empty list passes.
     */
    private void checkForUnknownConditions(SAML2Assertion assertion)
            throws LoginException {
        List<SAML2NonStandardDefinedCondition> unknownConditions = assertion
                .getConditionsNonStandardDefined();
        if (unknownConditions != null && !unknownConditions.isEmpty()) {
            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000054",
                            "Service Provider has received SAML2Assertion from "
                                    + "Identity Provider [{0}] that contains unknown condition(s).",
                            trustedIdP.getName());
            loginResult
                    .throwBadCredentialException("SAML2Assertion contains unknown "
                            + "condition(s).");
        }
    }

    /**
     * "2.0" is compared ignoring case; a null version fails, because equalsIgnoreCase(null)
     * returns false.
     */
    private void checkVersion(SAML2Assertion assertion) throws LoginException {
        if (!"2.0".equalsIgnoreCase(assertion
                .getVersion())) {
            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000055",
                            "Service Provider has received SAML2Assertion from "
                                    + "Identity Provider [{0}] that has incorrect version: "
                                    + "received version = [{1}], expected version = [{2}]",
                            new Object[] { trustedIdP.getName(),
                                    assertion.getVersion(),
                                    "2.0" });
            loginResult
                    .throwBadCredentialException("SAML2Assertion has incorrent version.");
        }
    }

    /**
     * Null and empty IDs both fail.
     */
    private void checkId(SAML2Assertion assertion) throws LoginException {
        String id = assertion.getID();
        if (id == null || id.length() == 0) {
            SimpleLogger
                    .log(Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000056",
                            "Service Provider has received SAML2Assertion from "
                                    + "Identity Provider [{0}] that does not have an ID.",
                            trustedIdP.getName());
            loginResult
                    .throwBadCredentialException("SAML2Assertion does not have an ID.");
        }
    }

    /**
     * Replaces the whole set, including the default bearer entry, and stores the caller's Set
     * object itself, so later changes to it affect validation. It has effect only if called before
     * a validateAssertion overload; a null set makes the membership test in
     * checkSubjectConfirmations throw NullPointerException.
     */
    public void setAcceptedMethods(Set<String> acceptedMethods) {
        this.acceptedMethods = acceptedMethods;
    }

    /**
     * Both failure cases, a null key and a configuration exception, are reported as login failures
     * under message 000109, separating SP setup problems from bad assertions.
     */
    private PrivateKey getPrivateKeyForEncryption() throws LoginException {
        PrivateKey privateKey = null;

        try {

            privateKey = localSP.getPrivateKeyForEncryption();

            if (privateKey == null) {
                SimpleLogger
                        .log(Severity.ERROR,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.000109",
                                "Service Provider cannot read its private key for encryption from configuration.");
                loginResult
                        .throwLoginFailedException("Service Provider cannot read its private "
                                + "key for encryption from configuration.");
            }
        } catch (SAML2ConfigurationException e) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Service Provider cannot read its private key for " +
                            "encryption from configuration.", e);
            SimpleLogger
                    .log(Severity.ERROR,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.000109",
                            "Service Provider cannot read its private key for encryption from configuration.");
            loginResult
                    .throwLoginFailedException("Service Provider cannot read its private "
                            + "key for encryption from configuration.", e);
        }

        return privateKey;
    }

    /**
     * Retrieves the IdP proxy context from the SAML2Assertion and returns it.
     */
    public IdPProxyContext getIdPProxyContext(SAML2Assertion assertion,
            SAML2AuthnStatement authnStatement) {
        // Collects the ProxyRestriction count and audiences and the AuthnStatement's
        // authenticating authorities. A context is built if any of the three is non-null; for
        // example, it may hold only authorities, with a null count and audience.
        Integer proxyCount = null;
        List<String> audienceRestriction = null;
        List<String> authnAuthorities = null;

        SAML2ProxyRestriction proxyRestriction = assertion
                .getConditionsProxyRestriction();

        if (proxyRestriction != null) {
            // The count is an Integer and stays null when the ProxyRestriction has no count.
            proxyCount = proxyRestriction.getCount();

            if (LOCATION.beDebug()) {
                LOCATION.debugT("Proxy count restriction in SAML2Assertion: {0}",
                        new Object[] { proxyCount });
            }

            audienceRestriction = proxyRestriction.getAudience();

            if (LOCATION.beDebug()) {
                LOCATION.debugT("Proxy audience restriction in SAML2Assertion: {0}",
                        new Object[] { audienceRestriction });
            }

        }

        // Read from the first AuthnStatement only, whether or not a ProxyRestriction is present.
        authnAuthorities = authnStatement.getAuthenticatingAuthorities();

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Authenticating authorities in SAML2Assertion: {0}",
                    new Object[] { authnAuthorities });
        }

        // Null is returned only when all three are null, which includes a ProxyRestriction whose
        // count and audience are both null together with null authorities.
        if (proxyCount == null && audienceRestriction == null
                && authnAuthorities == null) {
            return null;
        } else {
            return new IdPProxyContext(authnAuthorities, audienceRestriction,
                    proxyCount);
        }
    }
}
