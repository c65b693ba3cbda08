/*
 * Validates incoming SAML 2.0 single logout messages for a service provider and turns them into
 * SLORequestInfo or SLOResponseInfo results. A message may arrive as an HTTP-Redirect payload or
 * as POST XML. Every entry point runs the same steps in order: find the trusted identity provider
 * named by the issuer, check the signature against that provider's signing policy, then run the
 * checks for a request or a response. When a LogoutRequest fails, the exception is a
 * SAML2ErrorResponseException that carries the request ID and SAML status codes; other messages
 * fail with plain validation exceptions. The class holds no mutable state and is reached through
 * one shared instance.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;
import com.sap.security.saml2.lib.common.exceptions.SAML2ValidationFailedException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.security.PrivateKey;
import java.util.Date;
import java.util.List;

/**
 * Singleton: the private constructor and INSTANCE keep it to one object, which callers get from
 * getInstance().
 */
final class SLOMessageValidationService {

	private static final Location LOCATION = Location.getLocation(SLOMessageValidationService.class);
	/**
	 * Failures are logged here under message IDs. WARNING is used where the received message is at
	 * fault and ERROR where the provider's own configuration cannot be read.
	 */
	private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Authentication");
	private static final SLOMessageValidationService INSTANCE = new SLOMessageValidationService();
	
	private SLOMessageValidationService() {}

	static SLOMessageValidationService getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Entry point for the HTTP-Redirect binding. The decoded payload must be a LogoutRequest or a
	 * LogoutResponse, or a SAML2Exception is thrown before any configuration is read. The
	 * signature check uses the redirect payload's own signature, not an XML signature inside the
	 * message.
	 */
	SLOInfo validateSLOPayload(RedirectPayloadDeflate redirectPayload, SAML2SPConfiguration cfg) throws SAML2Exception, SAML2ErrorResponseException {
		Object payload = redirectPayload.getSAMLPayload();
		if (!(payload instanceof SAML2LogoutRequest) && !(payload instanceof SAML2LogoutResponse))
			throw new SAML2Exception("Received SAML2 message is neither LogoutRequest nor LogoutResponse. Parsed token: " + payload);
		SAML2ProtocolToken protocolToken = (SAML2ProtocolToken) payload;
		
		SAML2LocalSP localSP = cfg.getLocalSP();
		// The issuer must be resolved before the signature check, because that check needs the
		// provider's certificate and its signing policy.
		SAML2TrustedIdP trustedIdP = obtainTrustedIdP(cfg, protocolToken);
		
		// Signature validation comes before content validation, so issue instant, name ID and
		// session indexes are only looked at once the message has passed the provider's signing
		// policy.
		validateMessageSignature(redirectPayload, protocolToken, localSP, trustedIdP);
		SLOInfo result;
		if( protocolToken instanceof SAML2LogoutRequest ){
			SAML2LogoutRequest logoutRequest = (SAML2LogoutRequest) protocolToken;
			result = validate(logoutRequest, localSP, trustedIdP, SAML2Binding.HTTP_REDIRECT_BINDING);
		}else if( protocolToken instanceof SAML2LogoutResponse ){
			SAML2LogoutResponse logoutResponse = (SAML2LogoutResponse)protocolToken;
			result = validate(logoutResponse, localSP, trustedIdP, SAML2Binding.HTTP_REDIRECT_BINDING);
		}else{
			throw new SAML2Exception("Received SAML2 message is neither LogoutRequest nor LogoutResponse. Parsed token: " + payload);
		}
		
		return result;
	}
	
	/**
	 * Entry point for a LogoutRequest posted as XML. parse() runs before the issuer is read from
	 * the request, and HTTP_POST_BINDING is passed to both checks.
	 */
	SLORequestInfo validateSLORequest(String logoutRequestXML, SAML2SPConfiguration cfg) throws SAML2Exception, SAML2ErrorResponseException {
		SAML2LogoutRequest logoutRequest = SAML2ProtocolFactory.getInstance().createLogoutRequest(logoutRequestXML);
		logoutRequest.parse();
		
		SAML2LocalSP localSP = cfg.getLocalSP();
		SAML2TrustedIdP trustedIdP = obtainTrustedIdP(cfg, logoutRequest);
		
		// Passing HTTP_POST_BINDING makes a FRONT_CHANNEL_ONLY policy demand a signature, just as
		// ALWAYS does.
		validateSLOMessageSignature(logoutRequest, localSP, trustedIdP, SAML2Binding.HTTP_POST_BINDING);
		SLORequestInfo result = validate(logoutRequest, localSP, trustedIdP, SAML2Binding.HTTP_POST_BINDING);
		
		return result;
	}
	
	/**
	 * POST counterpart for a LogoutResponse. It follows the same parse, resolve issuer, check
	 * signature, validate order as validateSLORequest.
	 */
	SLOResponseInfo validateSLOResponse(String logoutResponseXML, SAML2SPConfiguration cfg) throws SAML2Exception {
		SAML2LogoutResponse logoutResponse = SAML2ProtocolFactory.getInstance().createLogoutResponse(logoutResponseXML);
		logoutResponse.parse();
		
		SAML2LocalSP localSP = cfg.getLocalSP();
		SAML2TrustedIdP trustedIdP = obtainTrustedIdP(cfg, logoutResponse);
		
		validateSLOMessageSignature(logoutResponse, localSP, trustedIdP, SAML2Binding.HTTP_POST_BINDING);
		SLOResponseInfo result = validate(logoutResponse, localSP, trustedIdP, SAML2Binding.HTTP_POST_BINDING);
		
		return result;
	}
	
	/**
	 * Reads the issuer NameID and looks its name up in the configuration. A missing issuer or name
	 * raises SAML2ValidationFailedException, and an unknown name raises SAML2Exception. Neither
	 * exception carries SAML2ErrorResponseDetails, even when the message is a LogoutRequest.
	 */
	private SAML2TrustedIdP obtainTrustedIdP(SAML2SPConfiguration cfg, SAML2ProtocolToken protocolToken) throws SAML2Exception {
		SAML2NameID issuer = protocolToken.getIssuer();
		if (issuer == null || issuer.getName() == null) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010005", "Received SLO message that does not specify an issuer.");
			throw new SAML2ValidationFailedException("Received SLO message that does not specify an issuer.");
		}
		
		String idpName = issuer.getName();
		SAML2TrustedIdP trustedIdP = cfg.getTrustedIdP(idpName);
		if (trustedIdP == null) {
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010040", "Trusted Identity Provider [{0}] configuration could not be loaded.", idpName);
			throw new SAML2Exception("Trusted Identity Provider configuration cannot be loaded: " + idpName);
		}
		
		// The beInfo() guard stops the provider configuration being turned into text when info
		// tracing is off.
		if(LOCATION.beInfo())
			LOCATION.infoT("Trusted Identity Provider configuration: \n{0}", new Object[]{trustedIdP});
		
		return trustedIdP;
	}
	
	/**
	 * Checks a LogoutRequest in this order: issue instant, then name ID (decrypting it if needed),
	 * then session indexes. The first failure throws, and each failure carries the request ID so
	 * the error can be matched to it. On success it returns the request ID, provider name, plain
	 * name ID, session index list and the request itself.
	 */
	private SLORequestInfo validate(SAML2LogoutRequest logoutRequest, SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP, SAML2Binding binding) throws SAML2ErrorResponseException {
		String idpName = trustedIdP.getName();
		if(LOCATION.beInfo()){
			// A request counts as signed in the log if it has an XML signature or a signature at
			// binding level. The flag is used only in this info message.
			boolean isSigned =  logoutRequest.isSigned() || logoutRequest.isSignedOnBindingLevel();
			String signed = isSigned ? "signed" : "not signed";
			LOCATION.infoT("Received {0} LogoutRequest from Identity Provider: {1} through binding: {2}\nSAML2 message:\n {3}", 
					new Object[]{signed, idpName, binding.getName(), logoutRequest.getXMLRepresentation()});
		}
		
		// Runs before obtainNameId, so a request with a bad issue instant is denied before any
		// private key is read or decryption is tried.
		checkIssueInstant(logoutRequest, localSP, idpName);
		
		SAML2NameID nameId = obtainNameId(localSP, trustedIdP, logoutRequest);
		List<String> sessionIndexes = logoutRequest.getSessionIndex();

		if(LOCATION.beDebug())
			LOCATION.debugT("SessionIndex received in LogoutRequest: {0}", new Object[]{sessionIndexes});

		// A null or empty list is rejected with Requester/RequestUnsupported. So every
		// SLORequestInfo this returns names at least one session.
		if (sessionIndexes == null || sessionIndexes.isEmpty()) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010007", "Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] that does not specify any sessions to be logged out.", trustedIdP.getName());
			SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(logoutRequest.getID(), idpName, "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported", "LogoutRequest does not specify session indexes.");
            throw new SAML2ErrorResponseException(details.getStatusMsg(), details);
		}

		SLORequestInfo result = new SLORequestInfo(logoutRequest.getID(), idpName, nameId, sessionIndexes, logoutRequest);

		return result;
	}
	
	/**
	 * Runs no content checks on a LogoutResponse. It copies the ID, InResponseTo, top-level status
	 * code and the response into the result, and adds the second-level status code and status
	 * message through setters.
	 */
	private SLOResponseInfo validate(SAML2LogoutResponse logoutResponse, SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP, SAML2Binding binding) throws SAML2Exception {
		
		String idpName = trustedIdP.getName();
		if(LOCATION.beInfo()){
			boolean isSigned =  logoutResponse.isSigned() || logoutResponse.isSignedOnBindingLevel();
			String signed = isSigned ? "signed" : "not signed";
			LOCATION.infoT("Received {0} LogoutResponse from Identity Provider: {1} through binding: {2}\nSAML2 message:\n {3}", 
					new Object[]{signed, idpName, binding.getName(), logoutResponse.getXMLRepresentation()});
		}
		
		SLOResponseInfo result = new SLOResponseInfo(logoutResponse.getID(), idpName, logoutResponse.getInResponseTo(), logoutResponse.getTopLevelStatusCode(), logoutResponse);
		result.setSecondaryStatusCode(logoutResponse.getSecondLevelStatusCode());
		result.setStatusMessage(logoutResponse.getStatusMessage());
		
		return result;
	}
	
	/**
	 * Hands the time check to CommonSAML2Utils together with the local SP configuration. Any
	 * SAML2Exception it throws becomes a Requester/RequestDenied error response for this request
	 * ID, and the original message is logged.
	 */
	private void checkIssueInstant(SAML2LogoutRequest logoutRequest, SAML2LocalSP spConfig, String idpName) throws SAML2ErrorResponseException {
		Date issueInstant = logoutRequest.getIssueInstant();
		try {
			CommonSAML2Utils.checkIssueInstant(issueInstant, spConfig);
		} catch (SAML2Exception e) {
			LOCATION.traceThrowableT(Severity.WARNING, "LogoutRequest issue instant is not valid.", e);
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010012", "Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] whose issue instant [{1}] is not valid. Detailed message: {2}",
					idpName, issueInstant, e.getMessage());
			SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(logoutRequest.getID(), idpName, "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "LogoutRequest issue instant is not valid.");
            throw new SAML2ErrorResponseException(details.getStatusMsg(), details);
		}
	}
	
	/**
	 * Checks the signature of a redirect payload. If it is signed, the shared signature validator
	 * checks it with the SP and provider configuration. If it is not signed, the provider's policy
	 * decides whether to reject it. Requests fail with SAML2ErrorResponseException; all other
	 * tokens fail with SAML2ValidationFailedException.
	 */
	private void validateMessageSignature(RedirectPayloadDeflate redirectPayload, SAML2ProtocolToken protocolToken, SAML2LocalSP spConfiguration, SAML2TrustedIdP trustedIdP) 
			throws SAML2ErrorResponseException, SAML2ValidationFailedException 
	{
			
		if (redirectPayload.isSigned()) {
			try {
				// SAML2ConfigurationException is caught before SAML2Exception, so a failure to
				// read the certificate is reported as a configuration error (Responder, no
				// second-level code) and not as an invalid signature.
				SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(redirectPayload, spConfiguration, trustedIdP);
			} catch (SAML2ConfigurationException e) {
				LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot read trusted Identity Provider [" + trustedIdP.getName() + "] certificate for signature from configuration.", e);
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010023", "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.", trustedIdP.getName());
				// The SAML2RequestBase test picks the exception type. A LogoutRequest gets
				// error-response details built from its own ID, and anything else falls through to
				// the plain validation exception below.
				if (protocolToken instanceof SAML2RequestBase) {
					throw new SAML2ErrorResponseException("Trusted Identity Provider [" + trustedIdP.getName() + "] certificate for signature not found", e, new SAML2ErrorResponseDetails(protocolToken.getID(), trustedIdP.getName(), "urn:oasis:names:tc:SAML:2.0:status:Responder", null, "Service Provider configuration error occurred."));
				}
				 
				throw new SAML2ValidationFailedException("Trusted Identity Provider [" + trustedIdP.getName() + "] certificate for signature not found", e);
				
			} catch (SAML2Exception e) {
				LOCATION.traceThrowableT(Severity.WARNING, "RedirectPayload signature is invalid.", e);
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010024", "Service Provider SLO endpoint received RedirectPayload from Identity Provider [{0}] whose signature is invalid.", trustedIdP.getName());
				// A signature that fails to verify is the sender's fault, so requests get
				// Requester/RequestDenied. A configuration failure uses Responder instead.
				if (protocolToken instanceof SAML2RequestBase) {
					throw new SAML2ErrorResponseException("RedirectPayload signature is invalid.", e, new SAML2ErrorResponseDetails(protocolToken.getID(), trustedIdP.getName(), "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "RedirectPayload signature is invalid."));
				}
				throw new SAML2ValidationFailedException("RedirectPayload signature is invalid.", e);
			}
		}
		else {
			// An HTTP-Redirect message is always front-channel, so both ALWAYS and
			// FRONT_CHANNEL_ONLY reject an unsigned payload here. Any other policy value accepts
			// it unsigned.
			if ((trustedIdP.isToRequireSignedSingleLogoutMessages() == SignatureOption.ALWAYS ||
					trustedIdP.isToRequireSignedSingleLogoutMessages() == SignatureOption.FRONT_CHANNEL_ONLY)) {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010003", "Service Provider SLO endpoint received RedirectPayload from Identity Provider [{0}] that is not signed.", trustedIdP.getName());
				if (protocolToken instanceof SAML2RequestBase) {
					throw new SAML2ErrorResponseException("RedirectPayload is not signed.", new SAML2ErrorResponseDetails(protocolToken.getID(), trustedIdP.getName(), "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "RedirectPayload is not signed."));
				}
				throw new SAML2ValidationFailedException("RedirectPayload is not signed.");
			}
		}
	}
	
	/**
	 * Checks the XML signature on a parsed message. Unlike the redirect check, the binding
	 * argument decides whether FRONT_CHANNEL_ONLY applies. The signed branch maps failures in the
	 * same way as validateMessageSignature.
	 */
	private void validateSLOMessageSignature(SAML2ProtocolToken protocolToken, SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP, SAML2Binding binding) 
			throws SAML2ErrorResponseException, SAML2ValidationFailedException 
	{
		String idpName = trustedIdP.getName();
		
		if (protocolToken.isSigned()) {
			try {
				// Validates the signature on the message itself, using the local SP and trusted
				// provider configuration.
				SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(protocolToken, localSP, trustedIdP);
			} catch (SAML2ConfigurationException e) {
				LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot read trusted Identity Provider [" + idpName + "] certificate for signature from configuration.", e);
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010023", "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.", idpName);
				if (protocolToken instanceof SAML2RequestBase) {
					throw new SAML2ErrorResponseException("Could not validate SLO message signature due to missing certificate.", e, new SAML2ErrorResponseDetails(protocolToken.getID(), idpName, "urn:oasis:names:tc:SAML:2.0:status:Responder", null, "Service Provider configuration error occurred."));
				}
				throw new SAML2ValidationFailedException("Could not validate SLO message signature due to missing certificate.", e);
			} catch (SAML2Exception e) {
				LOCATION.traceThrowableT(Severity.WARNING, "SLO message signature is invalid.", e);
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010025", "Service Provider SLO endpoint received SLO message from Identity Provider [{0}] whose signature is invalid.", idpName);
				if (protocolToken instanceof SAML2RequestBase) {
					throw new SAML2ErrorResponseException("SLO message signature is invalid.", new SAML2ErrorResponseDetails(protocolToken.getID(), idpName, "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "SLO message signature is invalid."));
				}
				throw new SAML2ValidationFailedException("SLO message signature is invalid.", e);
			}
		}
		else {
			// An unsigned message must be signed when the policy is ALWAYS, or when it is
			// FRONT_CHANNEL_ONLY and the binding is POST. Every caller in this class passes
			// HTTP_POST_BINDING, so here FRONT_CHANNEL_ONLY works the same as ALWAYS.
			if ((trustedIdP.isToRequireSignedSingleLogoutMessages() == SignatureOption.ALWAYS || 
					( trustedIdP.isToRequireSignedSingleLogoutMessages() == SignatureOption.FRONT_CHANNEL_ONLY && SAML2Binding.HTTP_POST_BINDING == binding ))) {

				// An unsigned message is still accepted when the parent token that carried it had
				// its signature verified. The debug line names an ArtifactResponse as that parent.
				if(!protocolToken.isParentSAML2TokenSignatureVerified()){
					SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010006", "Service Provider SLO endpoint received SLO message from Identity Provider [{0}] that is not signed.", idpName);
					if (protocolToken instanceof SAML2RequestBase) {
						throw new SAML2ErrorResponseException("SLO message is not signed.", new SAML2ErrorResponseDetails(protocolToken.getID(), idpName, "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "SLO message is not signed."));
					}
					throw new SAML2ValidationFailedException("SLO message is not signed.");
				}else{
					LOCATION.debugT("Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] that is not signed but the ArtifactResponse has valid signature and the LogoutRequest inherits its signature.", new Object[]{idpName});
				}
			}
		}
	}
	
	/**
	 * Returns the subject of the request. A plain NameID is returned only if the provider does not
	 * require encrypted SLO subjects; otherwise it is rejected with RequestDenied. An
	 * EncryptedNameID is decrypted with the SP's encryption key, and any decryption failure is
	 * also RequestDenied.
	 */
	private SAML2NameID obtainNameId(SAML2LocalSP spConfig, SAML2TrustedIdP idpConfig, SAML2LogoutRequest logoutRequest) throws SAML2ErrorResponseException {
		SAML2EncryptedNameID encNameId = logoutRequest.getEncryptedNameID();
		if (encNameId == null) {
			if (idpConfig.isToRequireEncryptedSingleLogoutSubject()) {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010008", "Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] that contains not encrypted Name ID.", idpConfig.getName());
				throw new SAML2ErrorResponseException("LogoutRequest does not contain encrypted Name ID.", new SAML2ErrorResponseDetails(logoutRequest.getID(), idpConfig.getName(), "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "LogoutRequest does not contain encrypted Name ID."));
			}

			// Returned as the request provides it, with no further check in this method.
			return logoutRequest.getNameID();
		}
		else {
			// The key is fetched outside the try. Key configuration problems therefore surface as
			// Responder errors from getPrivateKeyForEncryption and are not treated as a decryption
			// failure.
			PrivateKey privateKey = getPrivateKeyForEncryption(spConfig, logoutRequest.getID(), idpConfig.getName());
			
			try {
				SAML2NameID plainNameId = encNameId.decrypt(privateKey);
				
				if(LOCATION.beDebug())
					LOCATION.debugT("Encrypted Name ID in LogoutRequest successfully decrypted: {0}", new Object[]{plainNameId});

				return plainNameId;
			} catch (SAML2Exception e) {
				LOCATION.traceThrowableT(Severity.WARNING, "Could not decrypt Name ID received in LogoutRequest.", e);
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010014", "Service Provider SLO endpoint could not decrypt encrypted Name ID received in LogoutRequest from Identity Provider [{0}]. Reason: {1}",
								 idpConfig.getName(), e.getMessage());
				// The cause e is logged above, but the client sees only a generic reason in the
				// status message.
				throw new SAML2ErrorResponseException("Could not decrypt encrypted Name ID received in LogoutRequest.", new SAML2ErrorResponseDetails(logoutRequest.getID(), idpConfig.getName(), "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "Could not decrypt encrypted Name ID received in LogoutRequest."));
			}
		}
	}
	
	
	/**
	 * Returns the SP's private key for decryption. Both a null key and a
	 * SAML2ConfigurationException end in a Responder error response with no second-level code and
	 * the same generic status message. Both are logged under the same message ID and differ only
	 * in the exception text.
	 */
	private PrivateKey getPrivateKeyForEncryption(SAML2LocalSP spConfig, String requestId, String idpName)
			throws SAML2ErrorResponseException {
		
		PrivateKey privateKey = null;

		try {
			privateKey = spConfig.getPrivateKeyForEncryption();

			// A configuration that returns no key counts as a configuration error, so decrypt is
			// never called with a null key.
			if (privateKey == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010015", "Service Provider cannot read its private key for encryption from configuration.");
				throw new SAML2ErrorResponseException("Could not decrypt NameId due to configuration error (missing private key for decryption).", new SAML2ErrorResponseDetails(requestId, idpName, "urn:oasis:names:tc:SAML:2.0:status:Responder", null, "Service Provider configuration error occurred."));
			}
			
			return privateKey;
		} catch (SAML2ConfigurationException e) {
			// The configuration exception goes only to the trace. The SAML2ErrorResponseException
			// thrown below does not carry it as a cause.
			LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot read its private key for encryption from configuration.", e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010015", "Service Provider cannot read its private key for encryption from configuration.");
			throw new SAML2ErrorResponseException("Could not decrypt NameId due to configuration error (failed during reading of the private key for decryption).", new SAML2ErrorResponseDetails(requestId, idpName, "urn:oasis:names:tc:SAML:2.0:status:Responder", null, "Service Provider configuration error occurred."));
		}
	}
}
