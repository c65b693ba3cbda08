package com.sap.security.saml2.commons;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;
import com.sap.security.saml2.commons.interfaces.services.ArtifactRecord;
import com.sap.security.saml2.commons.interfaces.services.ArtifactService;
import com.sap.security.saml2.commons.interfaces.services.ArtifactStorage;
import com.sap.security.saml2.lib.bindings.SOAPHTTPBinding;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.exceptions.SAML2ArtifactExpiredException;
import com.sap.security.saml2.lib.common.exceptions.SAML2ArtifactInvalidProviderException;
import com.sap.security.saml2.lib.common.exceptions.SAML2ArtifactMissingException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ArtifactResolve;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ArtifactResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.tc.logging.Location;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class ArtifactServiceImpl implements ArtifactService {
	
	private static final Location LOCATION = Location.getLocation(ArtifactServiceImpl.class);

	private ArtifactStorage artifactStorage;

	/**
	 * Creates the service using the given artifact storage.
	 * @param artifactStorage
	 */
	ArtifactServiceImpl(ArtifactStorage artifactStorage) {
		// Rejecting null here lets every later method use artifactStorage without a null check.
		if (artifactStorage == null) {
			throw new IllegalArgumentException("Artifact storage cannot be null");
		}
		this.artifactStorage = artifactStorage;
	}


	/**
	 * 
	 * Issues a SAML2 artifact and performs a mapping between the artifact and the supplied SAML2 token.
	 * 
	 * @param endpointIndex         The index of the assertion consumer service 
	 *                              endpoint where the users agent is to be redirected
	 *                              with a URL parameter SAMLart, containing the issued artifact.
	 * @param validityPeriodInSeconds       The validity in seconds of the mapping. If the artifact
	 *                              is not resolved within this period of time, it expires.
	 * @param issuer                Entity id of the entity of the identity provider that
	 *                              generates the artifact.
	 * @param recipient		Entity id of the entity of the service provider that is the intended
	 *                              consumer and receiver of the artifact (and the SAML2 token accessed through it).
	 * @param protocolToken         The SAML2 protocol token (saml2:Assertion or saml2p:Response) which is to be mapped.
	 * 
	 * @return The generated SAML2Artifact object, containing the artifact value, issuer identifier and endpoint index
	 *         necessary for the SAML2 artifact binding.
	 * 
	 * @throws SAML2Exception	Thrown if invalid parameters are supplied or the
	 *                          artifact/SAML2 token mapping could not be saved to the DB.
	 * 
	 */
	public SAML2Artifact issueArtifact(int endpointIndex, int validityPeriodInSeconds,
			String issuer, String recipient, String protocolToken)
			throws SAML2Exception {

		final String SIGNATURE = "issueArtifact(int, int, String, String, String)";

		if ( LOCATION.bePath() )
			LOCATION.entering(SIGNATURE, new Object[] { endpointIndex, validityPeriodInSeconds, issuer, recipient, protocolToken});

		if (issuer == null || issuer.length() == 0 || 
				recipient == null || recipient.length() == 0 ||
				protocolToken == null || protocolToken.length() == 0) {
			throw new SAML2Exception ("Missing or empty arguments. "
					+ "issuer: \"" + issuer + "\" " 
					+ "recipient: \"" + recipient + "\" " 
					+ "protocolToken: \"" + protocolToken + "\".");		
		}

		// A zero or negative period would store a mapping that is already expired, or expires at
		// once.
		if ( validityPeriodInSeconds < 1 ) {
			throw new SAML2Exception("Invalid validity period: \"" + validityPeriodInSeconds + "\". Should be positive.");
		}

		// Generate the message handle of the artifact
		final byte[] messageHandle		= SAML2Utils.generateUUID(20);

		// Create the artifact
		final SAML2Artifact artifact = 
				SAML2DataFactory.getInstance().createSAML2Artifact(endpointIndex, issuer, messageHandle );
		// This value is the storage key for the mapping. resolveArtifact later looks it up through
		// artifact.getValue().
		final String artifactValue = artifact.getValue();

		if(LOCATION.beDebug()){
			LOCATION.debugT("Generated artifact is: " + artifact);
		}

		// Calculate the time after which the artifact mapping expires
		long validity = System.currentTimeMillis() + 1000L * validityPeriodInSeconds;
		// Save the artifact/SAML2 token mapping into DB
		boolean successfulStore;
		// validity is an absolute time in epoch milliseconds. For example, 300 s issued at
		// 1,000,000 ms stores 1,300,000. The 1000L factor keeps the multiplication in long
		// arithmetic, so large second counts do not wrap at the int range.
		try {
			successfulStore = artifactStorage.issueArtifact(
					artifactValue, protocolToken, issuer, recipient, validity);
		} catch (Exception e) {
			// Any storage failure, checked or unchecked, is wrapped with its cause, so callers
			// only ever see SAML2Exception.
			throw new SAML2Exception ("Failed to store the artifact mapping into DB storage", e);
		}
		// If the record has already been saved, throw an exception as the artifact is not unique
		if ( !successfulStore ){
			throw new SAML2Exception ("Failed to store the artifact there is already existing record");
		}

		if ( LOCATION.bePath() )
			LOCATION.exiting(SIGNATURE, artifact);
		return artifact;
	}

	/**
	 * 
	 * Resolves an artifact by looking for it into the DB.
	 * 
	 * @param artifact              The artifact received by the consumer (SAML2 System)
	 * @param issuer                Entity id of the entity which issued the artifact.
	 * @param recipient		Entity id of the entity i.e. the SAML2 Service Provider to which the artifact was issued.
	 *                              This should be the same as this SAML2 System.
	 * 
	 * @return The mapped SAML2 token (Assertion or Response).
	 * 
	 * @throws SAML2ArtifactExpiredException
	 * 			The mapping for the specified artifact has expired and can no longer be resolved
	 * 
	 * @throws SAML2ArtifactMissingException
	 * 			No mapping exists for this artifact
	 * 
	 * @throws SAML2ArtifactInvalidProviderException 
	 * 			The artifact was issued by or for a different provider
	 * 
	 * @throws SAML2Exception 
	 * 			Other errors while accessing the DB storage
	 * 
	 */
	public String resolveArtifact (SAML2Artifact artifact, String issuer, String recipient)
			throws SAML2Exception {

		final String SIGNATURE = "resolveArtifact(SAML2Artifact, String, String)";
		if ( LOCATION.bePath() )
			LOCATION.entering(SIGNATURE, new Object[] { artifact, issuer, recipient});

		if (artifact == null || issuer == null || issuer.length() == 0 || 
				recipient == null || recipient.length() == 0) {
			throw new SAML2Exception ("Missing or empty arguments. "
					+ "artifact: \"" + artifact + "\" "
					+ "issuer: \"" + issuer + "\" "
					+ "recipient: \"" + recipient + "\".");
		}

		ArtifactRecord record = null;

		// Get the record from the DB storage
		try {
			// The lookup uses the artifact value together with issuer and recipient. Mismatches
			// come back through resolveStatus, not as exceptions.
			record = artifactStorage.resolveArtifact (artifact.getValue(), issuer, recipient);
		} 
		catch (Exception e) {
			throw new SAML2Exception("Failed to resolve the artifact mapping from the DB storage", e);
		}

		// Check for resolve errors: 0 success, 1 no mapping, 2 different issuer, 4 different recipient.
		if ( record.resolveStatus != 0) {

			// Only the exact values 1, 2 and 4 have dedicated exceptions. Any other non-zero
			// status, such as 6, falls through to the generic SAML2Exception.
			if (1 == record.resolveStatus) {

				if(LOCATION.beDebug()){
					LOCATION.debugT("The artifact: " 
							+ artifact + " was not resolved from the storage.");
				}

				throw new SAML2ArtifactMissingException 
				("There isn't stored mapping for the artifact: " + artifact);
			}

			else if (2 == record.resolveStatus) {

				if(LOCATION.beDebug()){
					LOCATION.debugT("The artifact: " + artifact 
							+ " was issued from provider: " + record.issuer 
							+ ", but attempt to be resolved from provider: " + issuer);
				}

				// Issuer mismatch and recipient mismatch throw the same exception type, and only
				// the message tells them apart.
				throw new SAML2ArtifactInvalidProviderException 
				("The artifact: " + artifact 
						+ " was issued from provider different from the provider "
						+ "which performs the resolving: " + issuer); 
			}

			else if (4 == record.resolveStatus) {

				if(LOCATION.beDebug()){
					LOCATION.debugT("The artifact: " + artifact 
							+ " was issued for provider: " + record.recipient 
							+ ", but attempt to be resolved for provider: " + recipient);
				}

				throw new SAML2ArtifactInvalidProviderException 
				("The artifact: " + artifact 
						+ " was issued for provider different from the provider "
						+ "for which the resolving is performed: " + recipient); 
			}
			// Catch all other cases
			else {
				throw new SAML2Exception ("Failed to resolve the artifact mapping from the DB storage."
						+ " Resolve failure reason: " + record.resolveStatus);
			}
		}

		// Validate the artifact validity
		long artifactValidity = record.validity;
		// Expiry is checked only after a successful lookup, so a missing or foreign artifact is
		// reported as such even if it has also expired. The comparison is strict: at exactly the
		// stored millisecond the artifact still resolves.
		long currentTime = System.currentTimeMillis();
		if ( currentTime > artifactValidity ){
			throw new SAML2ArtifactExpiredException 
			( "The artifact mapping is expired."
					+ " Current time: "  + currentTime 
					+ " artifact is valid not after: " + artifactValidity );
		}

		// The mapping has been successfully resolved get the token
		String result = record.saml2Token;

		if ( LOCATION.bePath() )
			LOCATION.exiting(SIGNATURE, result);
		return result;
	}

	public SAML2ProtocolToken resolveArtifact(SAML2Config config, SAML2Artifact artifact) throws SAML2Exception {
		// On this path no Basic authentication credentials are sent.
		return resolveArtifact(config, artifact, null);
	}

	public SAML2ProtocolToken resolveArtifact(SAML2Config config, SAML2Artifact artifact,
			Map<String, String> signedInfo) throws SAML2Exception {
		// The artifact's SourceID selects the issuing trusted provider. An unknown ID fails before
		// any network call and is reported in hex.
		final byte[] sourceID = artifact.getSourceID();
		final SAML2TrustedProvider issuerConfig = config.getTrustedProviderByID(sourceID);
		if ( issuerConfig == null) {
			final String text = "Cannot find trusted provider by ID (hex): " + SAML2Utils.byteArrayToHEXString(sourceID);
			if(LOCATION.beDebug()){
				LOCATION.debugT(text);
			}
			throw new SAML2Exception(text);
		}

		return resolveArtifact(
				config.getLocalProvidersConfiguration().getLocalProvider(),
				issuerConfig, artifact, signedInfo, null, null);
	}

	public SAML2ProtocolToken resolveArtifact(SAML2SPConfiguration spConfig, 
			SAML2Artifact artifact, String userName, char[] password) throws SAML2Exception {
		final byte[] sourceID = artifact.getSourceID();
		final SAML2TrustedProvider issuerConfig = spConfig.getTrustedIdP(sourceID);
		if ( issuerConfig == null) {
			final String text = "Cannot find trusted provider by ID (hex): " + SAML2Utils.byteArrayToHEXString(sourceID);
			if(LOCATION.beDebug()){
				LOCATION.debugT(text);
			}
			throw new SAML2Exception(text);
		}

		// This path passes credentials but no signedInfo map, so no signing details are reported
		// back.
		return resolveArtifact(
				spConfig.getLocalSP() ,issuerConfig, artifact, null, userName, password);
	}

	public SAML2ProtocolToken resolveArtifact(SAML2LocalProvider localProviderConfig, SAML2TrustedProvider issuerConfig,
			SAML2Artifact artifact, Map<String, String> signedInfo,
			String userName, char[] password) throws SAML2Exception {

		try {
			final SAML2Endpoint endPoint = issuerConfig.getArtifactResolutionEndpoint(artifact.getEndpointIndex());
			if ( endPoint == null ) // the artifact may carry an endpoint index that is not configured
			{
				final String text = "The referenced end point with index " + artifact.getEndpointIndex() + 
				" does not exist in the configuration for trusted provider " + issuerConfig.getName() +
				".";
				if(LOCATION.beDebug()){
					LOCATION.debugT(text);
				}
				throw new SAML2Exception(text);	
			}

			// Create the ArtifactResolve SAML2 message
			final SAML2ArtifactResolve artifactResolve = 
					SAML2ProtocolFactory.getInstance().createArtifactResolve(
							"R-ART-" + UUID.randomUUID().toString(), new Date(), artifact);

			SAML2NameID localProviderNameID = SAML2DataFactory.getInstance().createSAML2NameID(localProviderConfig.getName());
			// Issuer and Destination are set before sign() below, so they are already in place
			// when the message is signed.
			artifactResolve.setIssuer(localProviderNameID);
			artifactResolve.setDestination(endPoint.getResponseLocation());

			// Signing happens only for ALWAYS, and every other SignatureOption value sends the
			// request unsigned. The digest algorithm is set before sign() is called.
			boolean signArtifactResolve = issuerConfig.isToSignArtifactResolutionMessages().equals(SignatureOption.ALWAYS);
			if ( signArtifactResolve ) {
				artifactResolve.setDigestAlgorithm(issuerConfig.getDigestAlgorithm()
						.toString());
				if ( localProviderConfig.isToIncludeCertInSignature() ) {
					artifactResolve.sign(localProviderConfig.getPrivateKeyForSignature(), localProviderConfig.getCertificateForSignature());	
				}
				else {
					artifactResolve.sign(localProviderConfig.getPrivateKeyForSignature());
				}
				// signedInfo is optional. Entries are only ever added with the value "true", so an
				// absent key means the message was not signed.
				if(signedInfo!=null){
					signedInfo.put("ArtifactResolveSigned", "true");
				}
			}

			HttpURLConnection connection = null;
			String destName = endPoint.getDestinationName();
			// A configured destination name takes precedence over the endpoint location. The
			// location URL is used only when no destination name is set.
			if ( destName != null && destName.length() > 0 ) {
				connection = SAML2CfgServicesManager.getInstance().getHTTPDestinationServiceInstance().getHttpURLConnection(destName);
				if ( connection == null ) {
					throw new SAML2Exception("Could not found URL connection specified with the destination name: " + destName);
				}
			} 
			else {
				final String location = endPoint.getLocation(); 
				if ( location == null || location.length() < 1 ) {
					throw new SAML2Exception("ARS endpoint with index: " + artifact.getEndpointIndex()
							+ " has no destionation or location configured.");
				}

				if(LOCATION.beDebug()){
					LOCATION.debugT("Destination is not configured. " +
							"Artifact resolution will be performed using the configured location URL: " + location);
				}

				final URL url = new URL(endPoint.getLocation());
				connection = (HttpURLConnection) url.openConnection();
			}

			// The header is added only when both a user name and a non-empty password are given,
			// and it applies to either kind of connection. It must be set before sendSOAPRequest,
			// because HttpURLConnection rejects request properties once connected.
			if (userName != null && userName.length() > 0 && password != null && password.length > 0) {
				final String auth = SAML2Utils.encodeBase64AsString(userName
						+ ':' + new String(password));
				connection.setRequestProperty("Authorization",
						"Basic " + auth);
				if(LOCATION.beDebug()){
					LOCATION.debugT("Basic Authentication header specified in the HTTP URL connection for user: {0}",
							new Object []{userName});
				}
			}

			if(LOCATION.beInfo()){
				LOCATION.infoT("Artifact resolve token created: {0} ",
						new Object []{artifactResolve});
			}

			String SAMLMessage = artifactResolve.generate();

			if(LOCATION.beInfo()){
				LOCATION.infoT("Sending ArtifactResolve to Trusted Provider (name: " + issuerConfig.getName() + ", location: " + connection + ") with binding: " + SAML2Binding.SOAP_BINDING + 
						"\nSAML2 message:\n" + artifactResolve.getXMLRepresentation() );
			}

			final SAML2ResponseBase response = SOAPHTTPBinding.sendSOAPRequest(
					connection, SAMLMessage);

			if (response == null) {
				final String text = "Did not receive an artifact resolve response from trusted provider " + issuerConfig.getName
				() + ".";
				if(LOCATION.beDebug()){
					LOCATION.debugT(text);
				}
				throw new SAML2Exception(text);
			} 
			else if (!(response instanceof SAML2ArtifactResponse)) {
				final String text = "The SAML2 message received from trusted provider " + issuerConfig.getName() + " is not an artifact resolve response. " + 
				"Its Java type is " + response.getClass().getName() + ".";
				if(LOCATION.beDebug()){
					LOCATION.debugT(text);
				}
				throw new SAML2Exception(text);
			}

			final SAML2ArtifactResponse artifactResponse = (SAML2ArtifactResponse) response;

			if(LOCATION.beInfo()){
				LOCATION.infoT("Received ArtifactResponse (top level status code: {0}, second level status code: {1})" +
						" from provider: {2} through binding: {3}\n SAML2 message:\n {4}",
						new Object[] {artifactResponse.getTopLevelStatusCode(), artifactResponse.getSecondLevelStatusCode(), 
						issuerConfig.getName(), SAML2Binding.SOAP_BINDING.getName(), artifactResponse.getXMLRepresentation()});
			}

			// This flag stays false unless validateSignature returns normally. It is passed on to
			// the payload as the parent-signature flag.
			boolean artifactResponseSignatureVerified = false;

			// A signed response is always validated, whatever the configuration. The requirement
			// option matters only for unsigned responses, and only ALWAYS rejects them.
			if (artifactResponse.isSigned()) {
				SAML2CommonServicesManager.getInstance().getSignatureValidator()
				.validateSignature(artifactResponse, localProviderConfig, issuerConfig);
				artifactResponseSignatureVerified = true;
				if(signedInfo!=null){
					signedInfo.put("ArtifactResponseSigned", "true");
				}
				if(LOCATION.beDebug()){
					LOCATION.debugT("Artifact signature successfully validated.");
				}
			} 
			else if ( issuerConfig.isToRequireSignedArtifactResolutionMessages().equals(SignatureOption.ALWAYS) ){
				final String text = "The artifact response message is not signed, but has to be according to the configuration for trusted provider " + 
				issuerConfig.getName() + ".";
				if(LOCATION.beDebug()){
					LOCATION.debugT(text);
				}
				throw new SAML2Exception(text);
			}

			String topLevelStatusCode = artifactResponse.getTopLevelStatusCode();

			// The artifact response must contain a top level status, and it must be success.
			if ( topLevelStatusCode == null ) {
				final String text = "The artifact response has no top level status code set.";
				if(LOCATION.beDebug()){
					LOCATION.debugT(text);
				}
				throw new SAML2Exception(text);
			}
			else if ( !("urn:oasis:names:tc:SAML:2.0:status:Success".equals(topLevelStatusCode)) ) {
				// Any top-level status other than Success fails the resolution. The second-level
				// code and status message are included for diagnosis.
				String secondLevelStatusCode = artifactResponse.getSecondLevelStatusCode();
				String statusMessage = artifactResponse.getStatusMessage();
				final String errMsg = "Error code found in artifact response. Artifact resolution of artifact " + artifact 
				+ " failed:" + "\nTop level status code=" + topLevelStatusCode + "\nSecond level status code=" + secondLevelStatusCode + "\nStatus message=" + statusMessage;
				if(LOCATION.beDebug()){
					LOCATION.debugT(errMsg);
				}
				throw new SAML2Exception(errMsg);
			}

			final SAML2ProtocolToken result = artifactResponse.extractPayloadAsProtocolToken();
			// A response without a payload returns null to the caller rather than throwing.
			if ( result != null )
			{
				// record whether the enclosing protocol message signature was verified;
				// the payload itself is not verified here
				result.setParentSAML2TokenSignatureVerified(artifactResponseSignatureVerified);
				result.setParentTokenId(artifactResponse.getID());
			}

			return result;
		} 
		catch (Exception e) {
			// Every failure in this method, including the SAML2Exceptions thrown above and I/O
			// errors, reaches the caller wrapped in a new SAML2Exception.
			throw new SAML2Exception(e);
		}
	}
}
