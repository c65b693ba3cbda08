/*
 * Resolves and holds the SAML2 configuration one login attempt works with: a configuration set
 * chosen by name or the default, then the local service provider, local identity provider and
 * trusted identity provider drawn from it. A constructor loads the configuration set, and one of
 * the load methods must run before the getters that need a provider, since those fields stay null
 * until then. The trusted IdP is picked from evidence in a fixed order: earlier principal,
 * received response, artifact, saved name, then explicit name. The chosen IdP's name goes back to
 * the LoginResult. Certificate, key, endpoint and request-option getters then read the selected
 * providers, and failures are reported through that LoginResult.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2TrustedIdPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;
import com.sap.security.saml2.commons.AuthnContext;
import com.sap.security.saml2.commons.AuthnContextList;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.sp.sso.exception.BadCredentialsException;
import com.sap.security.saml2.sp.sso.exception.LoginFailedException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

/**
 * This class manages the service provider's configuration settings at run time.
 */
class ConfigurationManager {

	private static final Location LOCATION = Location.getLocation(ConfigurationManager.class);
	private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Authentication");
	/**
	 * Digest used to match an artifact's source ID against the names of the trusted IdPs.
	 */
	private static final String MESSAGE_DIGEST_ALGORITHM = "SHA-1";
	
	/**
	 * Shared with the caller: receives the chosen IdP name and every login failure this class
	 * reports.
	 */
	private LoginResult loginResult;
	
	/**
	 * True when the configuration set came from getDefaultSAML2Configuration rather than a lookup
	 * by provider name.
	 */
	private boolean isDefaultConfiguration;
	/**
	 * Set only at the end of selectIdP; stays false when that method never ran or found no IdP.
	 */
	private boolean idpSelected = false;
	/**
	 * Explicit IdP name, set only by the first constructor and last in selectIdP's order of
	 * evidence; null from the other constructors.
	 */
	private String requiredTrustedIdPName;
	private SAML2Config saml2Config;
	/**
	 * This field and the two below stay null until a load method assigns them, and their getters
	 * throw IllegalStateException while they are null.
	 */
	private SAML2LocalSP localSPConfig;
	private SAML2LocalIdP localIdPConfig;
	private SAML2TrustedIdP trustedIdPConfig;
	
	private Map<String, String> loginModuleOptions;
	/**
	 * Lazily filled caches; null means the value has not been computed yet for this instance.
	 */
	private Boolean forceAuthn = null;
	private Boolean isPassive = null;
	private AuthnContextList authnContexts = null;

	/**
	 * A null localProviderName selects the default configuration set, any other value a lookup by
	 * that name. A missing global or named configuration, or a SAML2ConfigurationException, is
	 * logged and rethrown as SecurityException, so a constructed instance always has saml2Config
	 * set. This constructor starts with an empty options map.
	 */
	ConfigurationManager(String localProviderName, String trustedIdPName, LoginResult loginResult) {
		this.loginModuleOptions = new HashMap<String, String>();
		this.loginResult = loginResult;
		this.requiredTrustedIdPName = trustedIdPName;
		try {
			SAML2GlobalConfig globalConfig = SAML2CfgFactory.getSAML2GlobalConfig();
			if (globalConfig == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000124", "Service Provider cannot load global SAML2 configuration.");
				throw new SecurityException("Service Provider cannot load global SAML2 configuration.");
			}
			if (localProviderName == null) {
				this.isDefaultConfiguration = true;
				this.saml2Config = globalConfig.getDefaultSAML2Configuration();
				if (this.saml2Config == null) {
					SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000126", "Service Provider cannot load default SAML2 configuration.");
					throw new SecurityException("Cannot load default SAML2 configuration.");
				}
			} else {
				this.isDefaultConfiguration = false;
				this.saml2Config = globalConfig.getSAML2Configuration(localProviderName);
				if (this.saml2Config == null) {
					SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000125", "Service Provider cannot load SAML2 configuration: [{0}].", localProviderName);
					throw new SecurityException("Cannot load SAML2 configuration: " + localProviderName);
				}
			}
		} catch (SAML2ConfigurationException e) {
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000125", "Service Provider cannot load SAML2 configuration: [{0}].", localProviderName);
			throw new SecurityException("Cannot load SAML2 configuration: " + localProviderName, e);
		}
	}
	
	/**
	 * Loads the named configuration set and keeps the caller's options map. A missing global or
	 * named configuration, or a configuration exception, becomes a SecurityException. No explicit
	 * IdP name is set, so selectIdP never uses that branch.
	 */
	ConfigurationManager(String providerName, LoginResult loginResult, Map options) {
		this.loginModuleOptions = options;
		this.loginResult = loginResult;
		this.isDefaultConfiguration = false;
		try {
			SAML2GlobalConfig globalConfig = SAML2CfgFactory.getSAML2GlobalConfig();
			if (globalConfig == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000124", "Service Provider cannot load global SAML2 configuration.");
				throw new SecurityException("Service Provider cannot load global SAML2 configuration.");
			}
			this.saml2Config = globalConfig.getSAML2Configuration(providerName);
			if (this.saml2Config == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000125", "Service Provider cannot load SAML2 configuration: [{0}].", providerName);
				throw new SecurityException("Cannot load SAML2 configuration: " + providerName);
			}
		} catch (SAML2ConfigurationException e) {
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000125", "Service Provider cannot load SAML2 configuration: [{0}].", providerName);
			throw new SecurityException("Cannot load SAML2 configuration: " + providerName, e);
		}
	}

	/**
	 * Same as the named variant but always loads the default configuration set and marks
	 * isDefaultConfiguration true.
	 */
	ConfigurationManager(LoginResult loginResult, Map options) {
		this.loginModuleOptions = options;
		this.loginResult = loginResult;
		this.isDefaultConfiguration = true;
		try {
			SAML2GlobalConfig globalConfig = SAML2CfgFactory.getSAML2GlobalConfig();
			if (globalConfig == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000124", "Service Provider cannot load global SAML2 configuration.");
				throw new SecurityException("Service Provider cannot load global SAML2 configuration.");
			}
			this.saml2Config = globalConfig.getDefaultSAML2Configuration();
			if (this.saml2Config == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000126", "Service Provider cannot load default SAML2 configuration.");
				throw new SecurityException("Cannot load default SAML2 configuration.");
			}
		} catch (SAML2ConfigurationException e) {
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000126", "Service Provider cannot load default SAML2 configuration.");
			throw new SecurityException("Cannot load default SAML2 configuration.", e);
		}
	}

	SAML2Config getSAML2Config() {
		if (this.saml2Config == null) {
			throw new IllegalStateException("SAML2 configuration is not loaded.");
		}
		return this.saml2Config;
	}
	
	/**
	 * Reads the local provider from the configuration set on every call rather than caching it.
	 */
	SAML2LocalProvider getLocalProvider() {
		if (this.saml2Config == null) {
			throw new IllegalStateException("SAML2 configuration is not loaded.");
		}
		SAML2LocalProvidersConfig localConfig = saml2Config.getLocalProvidersConfiguration();
		return localConfig.getLocalProvider();
	}

	SAML2LocalSP getLocalSP() {
		if (this.localSPConfig == null) {
			throw new IllegalStateException("Service Provider configuration is not loaded.");
		}
		return this.localSPConfig;
	}

	SAML2TrustedIdP getTrustedIdP() {
		if (this.trustedIdPConfig == null) {
			throw new IllegalStateException("Trusted Identity Provider configuration is not loaded.");
		}
		return this.trustedIdPConfig;
	}
	
	SAML2LocalIdP getLocalIdP() {
		if (this.localIdPConfig == null) {
			throw new IllegalStateException("Local Identity Provider configuration is not loaded.");
		}
		return this.localIdPConfig;
	}
	
	/**
	 * True once any load or select step has assigned a local IdP. getAuthenticationContexts uses
	 * this to skip the trusted-IdP contexts.
	 */
	boolean isLocalIdP() {
		if (this.localIdPConfig != null) {
			return true;
		}
		return false;
	}
	
	boolean isDefaultSAML2Configuration() {
		return this.isDefaultConfiguration;
	}

	boolean isIdPSelected() {
		return this.idpSelected;
	}
	
	/**
	 * Runs the full selection with no evidence: not local access, no principal, no token, no saved
	 * IdP name, so only the explicit name from the first constructor can pick an IdP.
	 */
	void loadInitialConfigurations() throws LoginException {
		loadConfigurations(false, null, null, null);
	}
	
	/**
	 * Chooses providers from which roles are enabled. With both roles and local access it uses the
	 * local SP and IdP. Without local access it tries selectIdP and falls back to the local IdP.
	 * With only the IdP role it uses the local IdP. With only the SP role it tries selectIdP and
	 * falls back to the validated default trusted IdP. With both off it returns false and loads
	 * nothing. Otherwise it returns true after storing the chosen IdP's name in loginResult.
	 */
	boolean loadConfigurations(boolean isLocalAccess, SAML2Principal principal, Object token, String loginResultIdPName) throws LoginException {
		SAML2LocalProvidersConfig configs = saml2Config.getLocalProvidersConfiguration();
		if (configs.isIdentityProviderEnabled()) {
			if (configs.isServiceProviderEnabled()) {
				// IdP is enabled, SP is enabled, access type is local
				if (isLocalAccess) {
					// Local access never consults the evidence, so no trusted IdP is chosen on
					// this path.
					this.localSPConfig = configs.getLocalSP();
					this.localIdPConfig = configs.getLocalIdP();
					if (LOCATION.beInfo()) {
						LOCATION.infoT("Local IdP is enabled. Local SP is enabled. Access type is local.");
						LOCATION.infoT("Service Provider configuration: {0}", new Object[] {localSPConfig});
					}
				} else {
					// IdP is enabled, SP is enabled, access type is not local
					this.localSPConfig = configs.getLocalSP();
					if (LOCATION.beInfo()) {
						LOCATION.infoT("Local IdP is enabled. Local SP is enabled. Access type is not local.");
						LOCATION.infoT("Service Provider configuration: {0}", new Object[] {localSPConfig});
					}
					// Passing true lets an explicit name match the local IdP as well as a trusted
					// one.
					selectIdP(principal, token, loginResultIdPName, true);
					// Neither a trusted nor a local IdP came from the evidence, so the local IdP
					// is the fallback here.
					if (!this.idpSelected) {
						this.localIdPConfig = configs.getLocalIdP();
						if (this.localIdPConfig == null) {
							SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000128", "Local Identity Provider configuration could not be loaded.");
							loginResult.throwLoginFailedException("Local Identity Provider configuration cannot be loaded.");
						} else {
							LOCATION.infoT("Service Provider selects local Identity Provider.");
						}
					}
				}
			} else {
				// IdP is enabled, SP is disabled
				this.localIdPConfig = configs.getLocalIdP();
				if (this.localIdPConfig == null) {
					SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000128", "Local Identity Provider configuration could not be loaded.");
					loginResult.throwLoginFailedException("Local Identity Provider configuration cannot be loaded.");
				}
				LOCATION.infoT("Local IdP is enabled. Local SP is disabled.");
			}
		} else {
			if (configs.isServiceProviderEnabled()) {
				// IdP is disabled, SP is enabled
				this.localSPConfig = configs.getLocalSP();
				if (LOCATION.beInfo()) {
					LOCATION.infoT("Local IdP is disabled. Local SP is enabled.");
					LOCATION.infoT("Service Provider configuration: {0}", new Object[] {this.localSPConfig});
				}
				// Passing false means an explicit name can match only trusted IdPs, because the
				// local IdP role is off.
				selectIdP(principal, token, loginResultIdPName, false);
				if (!this.idpSelected) {
					// The default IdP is validated with isDefault true so a missing default gets
					// its own log message.
					this.trustedIdPConfig = getDefaultTrustedIdP();
					validateIdPConfiguration(null, null, true);
					LOCATION.infoT("Service Provider selects default trusted Identity Provider.");
				}
			} else {
				// IdP is disabled, SP is disabled
				LOCATION.infoT("Local IdP is disabled. Local SP is disabled.");
				return false;
			}
		}
		// A trusted IdP takes precedence over a local one when naming the IdP in loginResult. On
		// the local-access path only the local IdP is set, so its name is used.
		if (this.trustedIdPConfig != null) {
			loginResult.setIdpName(this.trustedIdPConfig.getName());
			LOCATION.infoT("Trusted Identity Provider configuration: {0}", new Object[] {this.trustedIdPConfig});
		} else {
			loginResult.setIdpName(this.localIdPConfig.getName());
			LOCATION.infoT("Local Identity Provider configuration: {0}", new Object[] {this.localIdPConfig});
		}
		return true;
	}
	
	/**
	 * Reloads for a user who already authenticated by SAML. It takes the local SP and the trusted
	 * IdP named in the principal, and it does not check the role flags or consider the local IdP.
	 */
	void loadConfigurations(SAML2Principal principal) throws LoginFailedException {
		SAML2LocalProvidersConfig configs = saml2Config.getLocalProvidersConfiguration();
		if (configs == null) {
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000129", "Local providers configuration could not be loaded.");
			this.loginResult.throwLoginFailedException("Local providers configuration cannot be loaded."); 
		}
		this.localSPConfig = configs.getLocalSP();
		if (this.localSPConfig == null) {
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000121", "Service Provider configuration could not be loaded.");
			this.loginResult.throwLoginFailedException("Service Provider configuration cannot be loaded.");
		}
		LOCATION.infoT("Service Provider configuration: {0}", new Object[] {this.localSPConfig});
		// The name lookup can also match the default trusted IdP ignoring case. A null result is
		// caught by the validation on the next line.
		this.trustedIdPConfig = getTrustedIdP(principal.getIdPName());
		validateIdPConfiguration(principal.getIdPName(), "previous SAML authentication", false);
		this.loginResult.setIdpName(this.trustedIdPConfig.getName());
		LOCATION.infoT("Trusted Identity Provider configuration: {0}", new Object[] {this.trustedIdPConfig});
	}
	
	/**
	 * Loads the local IdP and the local SP together, with no check of the role flags, and names
	 * the local IdP in loginResult. The IdP is loaded before the SP, so a missing IdP is reported
	 * first.
	 */
	void loadLocalConfigurations() throws LoginFailedException {
		SAML2LocalProvidersConfig configs = saml2Config.getLocalProvidersConfiguration();
		if (configs == null) {
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000129", "Local providers configuration could not be loaded.");
			this.loginResult.throwLoginFailedException("Local providers configuration cannot be loaded."); 
		}
		this.localIdPConfig = configs.getLocalIdP();
		if (this.localIdPConfig == null) {
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000128", "Local Identity Provider configuration could not be loaded.");
			loginResult.throwLoginFailedException("Local Identity Provider configuration could not be loaded.");
		}
		LOCATION.infoT("Local Identity Provider configuration: {0}", new Object[] {this.localIdPConfig});
		this.localSPConfig = configs.getLocalSP();
		if (this.localSPConfig == null) {
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000121", "Service Provider configuration could not be loaded.");
			this.loginResult.throwLoginFailedException("Service Provider configuration cannot be loaded.");
		}
		LOCATION.infoT("Local Service Provider configuration: {0}", new Object[] {this.localSPConfig});
		this.loginResult.setIdpName(this.localIdPConfig.getName());
	}
	
	/**
	 * Checks the evidence in order and stops at the first kind present: principal, SAML2Response
	 * token, SAML2Artifact token, saved IdP name, explicit IdP name. A token of any other type,
	 * including null, is ignored. Apart from the explicit-name branch with no trusted match, each
	 * trusted lookup is validated, so a missing or disabled IdP is reported instead of silently
	 * passing.
	 */
	private void selectIdP(SAML2Principal principal, Object token, String loginResultIdPName, boolean isIdPEnabled) throws LoginException {
		if (principal != null) {
			boolean isLocal = false;
			try {
				// Any exception from this check is only traced, so the principal is then treated
				// as coming from a trusted IdP.
				isLocal = principal.isLocalProvider(getLocalProvider().getName());
			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.ERROR, "Failed to check Local Provider in SAML2Principal.", e);
			}
			// A principal issued by this system's own provider selects the local IdP. That IdP
			// does not go through validateIdPConfiguration.
			if (isLocal) {
				this.localIdPConfig = saml2Config.getLocalProvidersConfiguration().getLocalIdP();
			} else {
				this.trustedIdPConfig = getTrustedIdP(principal.getIdPName());
				validateIdPConfiguration(principal.getIdPName(), "previous SAML authentication", false);
			}
			LOCATION.infoT("Identity Provider selected based on previous SAML2 authentication.");
		} else if (token instanceof SAML2Response) {
			this.trustedIdPConfig = getTrustedIdP((SAML2Response)token);
			LOCATION.infoT("Identity Provider selected based on SAML2Response received.");
		} else if (token instanceof SAML2Artifact) {
			this.trustedIdPConfig = getTrustedIdP((SAML2Artifact)token);
			LOCATION.infoT("Identity Provider selected based on SAML2Artifact received.");
		} else if (loginResultIdPName != null) {
			this.trustedIdPConfig = getTrustedIdP(loginResultIdPName);
			validateIdPConfiguration(loginResultIdPName, "saved state from last successful SAML2 authentication", false);
			LOCATION.infoT("Identity Provider selected based on saved state from last successful SAML2 authentication.");
		} else if (this.requiredTrustedIdPName != null) {
			this.trustedIdPConfig = getTrustedIdP(this.requiredTrustedIdPName);
			// While the IdP role is enabled, the explicit name may instead be the local IdP's name,
			// compared ignoring case. In that case the local IdP is used without the enabled check
			// that trusted IdPs get. An unknown name selects nothing.
			if(this.trustedIdPConfig == null){
				SAML2LocalIdP local = saml2Config.getLocalProvidersConfiguration().getLocalIdP();
				if(isIdPEnabled && local != null && local.getName().equalsIgnoreCase(this.requiredTrustedIdPName)){
					this.localIdPConfig = local;
				}
			} else {
				validateIdPConfiguration(this.requiredTrustedIdPName, "Explicitily given name", false);				
			}
		}
		// Derived from the fields rather than from the branch taken. A field already set before
		// this call, such as a local IdP, also counts as a selection.
		this.idpSelected = this.trustedIdPConfig != null || this.localIdPConfig != null;
	}
	
	/**
	 * Selects the trusted IdP whose name equals the response's Issuer value. A missing Issuer
	 * element, or one with no name, is reported as bad credentials rather than as a configuration
	 * failure.
	 */
	private SAML2TrustedIdP getTrustedIdP(SAML2Response response) throws BadCredentialsException, LoginFailedException {
		LOCATION.debugT("Loading IdP configuration based on SAML2 response received.");
		SAML2NameID issuerNameId = response.getIssuer();
		if (issuerNameId == null || issuerNameId.getName() == null) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000018", "Service Provider received SAML2Response that does not specify an issuer.");
			loginResult.throwBadCredentialException("SAML2Response does not specify an issuer."); 
		}
		// Assigning the field before validating matters: validateIdPConfiguration checks the
		// field, not the name.
		this.trustedIdPConfig = getTrustedIdP(issuerNameId.getName());
		validateIdPConfiguration(issuerNameId.getName(), "SAML2Response", false);
		return this.trustedIdPConfig;
	}
	
	/**
	 * Artifacts carry a digest of the issuer instead of its name, so every trusted IdP's name is
	 * hashed and compared byte for byte with the artifact's source ID. The first match is
	 * validated and returned. When nothing matches, bad credentials are reported.
	 */
	private SAML2TrustedIdP getTrustedIdP(SAML2Artifact artifact) throws BadCredentialsException, LoginFailedException {
		LOCATION.debugT("Loading IdP configuration based on SAML2 artifact received.");
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance(MESSAGE_DIGEST_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Failed to create instance of MessageDigest: " + MESSAGE_DIGEST_ALGORITHM, e);
			loginResult.throwLoginFailedException("Failed to create instance of MessageDigest: " + MESSAGE_DIGEST_ALGORITHM, e);
		}
		byte[] sourceID = artifact.getSourceID();
		Collection<SAML2TrustedIdP> trustedIdPs = saml2Config.getTrustedIdPsConfiguration().getAllTrustedIdPs();
		// the artifact's source id is the digest of the issuing IdP's name
		for (SAML2TrustedIdP trustedIdP : trustedIdPs) {
			// digest() already resets the instance. The explicit reset below keeps each name's
			// hash independent of the previous one either way.
			byte[] digestedByteArr = messageDigest.digest(trustedIdP.getName().getBytes());
			messageDigest.reset();
			// Arrays.equals compares length and content, so a source ID of a different length
			// never matches.
			if (Arrays.equals(sourceID, digestedByteArr)) {
				this.trustedIdPConfig = trustedIdP;
				validateIdPConfiguration(this.trustedIdPConfig.getName(), "SAML2Artifact", false);
				return this.trustedIdPConfig;
			}
		}
		// Reached only when no trusted IdP name hashes to the source ID, including when the
		// trusted list is empty.
		SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000127", 
				"Service Provider could not select trusted Identity Provider based on SAML2Artifact received because the issuer is not among the list of its trusted providers.");
		loginResult.throwBadCredentialException("No trusted Identity Provider matches the source id of the artifact.");
		return this.trustedIdPConfig;
	}

	/**
	 * Tries an exact lookup in the trusted IdP list first. Failing that, it accepts the default
	 * trusted IdP when its name equals the requested one ignoring case, for example a request for
	 * "IDP1" with default "idp1". Otherwise it returns null, and callers validate that outcome.
	 */
	private SAML2TrustedIdP getTrustedIdP(String name) {
		SAML2TrustedIdPsConfig trustedIdPsConfig = this.saml2Config.getTrustedIdPsConfiguration();
		SAML2TrustedIdP trustedIdP = trustedIdPsConfig.getTrustedIdP(name);
		if (trustedIdP != null) {
			return trustedIdP;
		}
		SAML2TrustedIdP defaultIdP = getDefaultTrustedIdP();
		if (defaultIdP != null && defaultIdP.getName().equalsIgnoreCase(name)) {
			return defaultIdP;
		}
		return null;
	}
	
	/**
	 * Reads the default trusted IdP from the configuration set; it may be null when none is
	 * configured.
	 */
	private SAML2TrustedIdP getDefaultTrustedIdP() {
		SAML2TrustedIdPsConfig trustedIdPsConfig = this.saml2Config.getTrustedIdPsConfiguration();
		return trustedIdPsConfig.getDefaultTrustedIdP();
	}
	
	/**
	 * Checks the current trustedIdPConfig field, not idpName: idpName and cause only fill the log
	 * text. isDefault chooses between the default-IdP and named-IdP messages for a missing
	 * configuration. An IdP that is present but disabled is reported separately.
	 */
	private void validateIdPConfiguration(String idpName, String cause, boolean isDefault) throws LoginFailedException {
		if (trustedIdPConfig == null) {
			if (isDefault) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000119", "Service Provider could not load default trusted Identity Provider configuration.");
				this.loginResult.throwLoginFailedException("Default trusted IdP configuration cannot be loaded."); 
			} else {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000118", "Service Provider could not load trusted Identity Provider configuration [{0}] based on {1}.", new Object[] {idpName, cause});
				this.loginResult.throwLoginFailedException("Trusted IdP configuration cannot be loaded: " + idpName);				
			}
		}
		// An IdP that exists but is switched off is logged as a warning, with its full
		// configuration at info level, before the failure is reported.
		if (!trustedIdPConfig.isEnabled()) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000120", "Service Provider could not use trusted Identity Provider [{0}] because it is disabled.", trustedIdPConfig.getName());
			if (LOCATION.beInfo()) {
				LOCATION.infoT("Trusted Identity Provider configuration: {0}", new Object[] {trustedIdPConfig});
			}
			loginResult.throwLoginFailedException("Trusted IdP configuration is disabled: " + this.trustedIdPConfig.getName());
		}
	}

	/**
	 * Reads from the trusted IdP, so a trusted IdP must have been selected before this is called.
	 */
	SAML2NameIdFormat getNameIDFormat() {
		return trustedIdPConfig.getDefaultNameIdFormat();
	}

	/**
	 * Taken from the trusted IdP's persistent name ID format settings. When no such format is
	 * configured the result is false. An exception while reading is reported as a login failure
	 * through loginResult.
	 */
	boolean getAllowCreate() throws LoginException {
		try {
			SAML2NameIdFormatPersistentTrustedIdP persistentNameIdFormat = trustedIdPConfig.getNameIdFormatPersistent();
			if (persistentNameIdFormat == null) {
				return false;
			}
			return persistentNameIdFormat.isAllowCreate();			
		} catch (Exception e) {
			loginResult.throwLoginFailedException("Error getting Allow Create as a HTTP request parameter.", e); 
		}
		return false;
	}

	/**
	 * Computed on the first call and kept in forceAuthn for later calls.
	 */
	boolean getForceAuthentication() throws LoginException {
		if (this.forceAuthn == null) {
			String forceAuthnValue = null;
			this.forceAuthn = Boolean.parseBoolean(forceAuthnValue);
		}
		return this.forceAuthn;
	}
	
	/**
	 * Computed on the first call and kept in the isPassive field for later calls.
	 */
	boolean isPassive() throws LoginException {
		if (this.isPassive == null) {
			String isPassiveValue = null;
			this.isPassive = Boolean.parseBoolean(isPassiveValue);
		}
		return this.isPassive;
	}
	
	/**
	 * Built once and cached. With a local IdP loaded the list stays empty. Otherwise each context
	 * name listed for the trusted IdP is resolved against the local provider's definitions and
	 * copied into an AuthnContext with the same name, alias and flags, keeping the configured
	 * order. Any exception on the way is reported as a login failure.
	 */
	AuthnContextList getAuthenticationContexts() throws LoginException {
		if (this.authnContexts == null) {
			try {
				SAML2LocalProvider localProvider = saml2Config.getLocalProvidersConfiguration().getLocalProvider();
				this.authnContexts = new AuthnContextList();
				if (!isLocalIdP()) {
					List<String> contextNames = this.trustedIdPConfig.getAuthenticationContextNames();
					if (contextNames != null && contextNames.isEmpty() == false) {
						for (String contextName : contextNames) {
							// Names are resolved on the local provider, so each name the trusted
							// IdP lists must also be defined there.
							SAML2CfgAuthenticationContext context = localProvider.getAuthenticationContextByName(contextName);
							AuthnContext newContext = new AuthnContext(context.getName(), context.getAlias(), context.isInteractive(), context.isHTTPS(), context.isHTTP(), context.isCustom());
							authnContexts.add(newContext);
						}
					}
				}
			} catch (Exception e) {
				loginResult.throwLoginFailedException("Error getting Authentication Contexts as HTTP request parameter.", e);
			}
		}
		return this.authnContexts;
	}

	/**
	 * This getter and the three below read the trusted IdP's response requirements; they need a
	 * selected trusted IdP.
	 */
	int getACSIndex() throws LoginException {
		return trustedIdPConfig.getResponseRequirementAssertionConsumerIndex();
	}
	
	ResponseRequirementType getACSResponseRequirement() throws LoginException {
		return trustedIdPConfig.getResponseRequirementType();
	}

	String getACSUrl() throws LoginException {
		return trustedIdPConfig.getResponseRequirementAssertionConsumerURL();
	}

	SAML2Binding getResponseBinding() throws LoginException {
		return trustedIdPConfig.getResponseRequirementBinding();
	}

	/**
	 * Asks the local providers configuration of the current configuration set, so the answer can
	 * differ between named sets.
	 */
	boolean isSAML2FunctionalityEnabled() {
		SAML2LocalProvidersConfig localProviders = saml2Config.getLocalProvidersConfiguration();
		return localProviders.isSAML2FunctionalityEnabled();
	}
	
	/**
	 * Reads from the local SP, so a load method must have set it. A null certificate and a
	 * configuration exception are both logged under the same message ID and reported as a login
	 * failure.
	 */
	Certificate getCertificateForSignature() throws LoginException {
		Certificate certificate = null;
		try {
			certificate = this.localSPConfig.getCertificateForSignature();
			if (certificate == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000115", "Service Provider cannot read its certificate for signature from configuration.");
				this.loginResult.throwLoginFailedException("Could not read Service Provider certificate for signature."); 
			}
		} catch (SAML2ConfigurationException e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Could not read Service Provider certificate for signature.", e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000115", "Service Provider cannot read its certificate for signature from configuration.");
			this.loginResult.throwLoginFailedException("Could not read Service Provider certificate for signature.", e);
		}
		return certificate;
	}
	
	/**
	 * Same pattern as the SP certificate, but reads the selected trusted IdP's signature
	 * certificate and names that IdP in the log.
	 */
	Certificate getTrustedIdPCertificateForSignature() throws LoginException {
		Certificate certificate = null;
		try {
			certificate = trustedIdPConfig.getCertificateForSignature();
			if (certificate == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000113", "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.", trustedIdPConfig.getName());
				this.loginResult.throwLoginFailedException("Could not read trusted Identity Provider certificate for signature."); 
			}
		} catch (SAML2ConfigurationException e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Could not read trusted Identity Provider certificate for signature.", e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000113", "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.", trustedIdPConfig.getName());
			this.loginResult.throwLoginFailedException("Could not read trusted Identity Provider certificate for signature.", e);
		}
		return certificate;
	}
	
	/**
	 * Reads the trusted IdP's encryption key. A null key or a configuration exception is logged
	 * and reported as a login failure.
	 */
	PublicKey getTrustedIdPPublicKeyForEncryption() throws LoginException {
		PublicKey publicKey = null;
		try {
			publicKey = trustedIdPConfig.getPublicKeyForEncryption();
			if (publicKey == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000114", "Service Provider cannot read trusted Identity Provider [{0}] public key for encryption from configuration.", trustedIdPConfig.getName());
				this.loginResult.throwLoginFailedException("Could not read trusted Identity Provider public key for encryption."); 
			}
		} catch (SAML2ConfigurationException e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Could not read trusted Identity Provider public key for encryption.", e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000114", "Service Provider cannot read trusted Identity Provider [{0}] public key for encryption from configuration.", trustedIdPConfig.getName());
			this.loginResult.throwLoginFailedException("Could not read trusted Identity Provider public key for encryption.", e);
		}		
		return publicKey;
	}
	
	/**
	 * Reads the local SP's encryption private key. Absence and read errors are handled the same
	 * way as the certificate getters.
	 */
	PrivateKey getPrivateKeyForEncryption() throws LoginException {
		PrivateKey privateKey = null;
		try {
			privateKey = this.localSPConfig.getPrivateKeyForEncryption();
			if (privateKey == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000109", "Service Provider cannot read its private key for encryption from configuration.");
				this.loginResult.throwLoginFailedException("Service Provider cannot read its private key for encryption from configuration.");
			}
		} catch (SAML2ConfigurationException e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot read its private key for encryption from configuration.", e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000109", "Service Provider cannot read its private key for encryption from configuration.");
			this.loginResult.throwLoginFailedException("Service Provider cannot read its private key for encryption from configuration.", e);
		}
		return privateKey;
	}
	
	/**
	 * Reads the local SP's signing private key. A null key or a configuration exception is logged
	 * and reported as a login failure.
	 */
	PrivateKey getPrivateKeyForSignature() throws LoginException {
		PrivateKey privateKey = null;
		try {
			privateKey = this.localSPConfig.getPrivateKeyForSignature();
			if (privateKey == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000108", "Service Provider cannot read its private key for signature from configuration.");
				this.loginResult.throwLoginFailedException("Service Provider cannot read its private key for signature from configuration.");
			}
		} catch (SAML2ConfigurationException e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot read its private key for signature from configuration.", e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000108", "Service Provider cannot read its private key for signature from configuration.");
			this.loginResult.throwLoginFailedException("Service Provider cannot read its private key for signature from configuration.", e);
		}
		return privateKey;
	}
	
	/**
	 * With a binding given, takes the first SSO endpoint the trusted IdP has for that binding.
	 * Without one, it takes the IdP's default SSO endpoint. Either way a missing endpoint is
	 * reported as a login failure, because single sign-on cannot continue without one.
	 */
	SAML2Endpoint getSSOEndpoint() throws LoginException {
		SAML2Endpoint endpoint = null;
		SAML2Binding binding = getBindingFromURLParameter();
		if (binding != null) {
			if (LOCATION.beDebug()) {
				LOCATION.debugT("SSO Binding specified by URL parameter: [{0}]", new Object[] {binding.getName()});
			}
			List<SAML2Endpoint> endpoints = trustedIdPConfig.getSingleSignOnEndpoints(binding);
			if (endpoints != null && endpoints.size() != 0) {
				// Only the first endpoint in the configured list is used.
				endpoint = endpoints.get(0);
			} else {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000130", 
						"Service Provider has no SSO endpoints configured by binding [{0}] for trusted Identity Provider [{1}].", 
						new Object[] {binding.getName(), trustedIdPConfig.getName()});
				loginResult.throwLoginFailedException("Service Provider has no SSO endpoints configured by binding [" + 
						binding.getName() + "] for trusted Identity Provider [" + trustedIdPConfig.getName() + "].");
			}
		} else {
			endpoint = trustedIdPConfig.getDefaultSingleSignOnEndpoint();
			if (endpoint == null) {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000117", "Service Provider cannot read default Signle Sign-On endpoint for trusted Identity Provider [{0}] from configuration.", trustedIdPConfig.getName());
				loginResult.throwLoginFailedException("Default SSO endpoint is not configured for trusted IdP: " + trustedIdPConfig.getName());
			}
		}
		if (LOCATION.beDebug()) {
			LOCATION.debugT("SSO Endpoint for trusted Identity Provider [{0}]: \n{1}", new Object[] {trustedIdPConfig.getName(), endpoint});
		}
		return endpoint;
	}

	/**
	 * Works like getSSOEndpoint, except that a missing endpoint returns null instead of failing.
	 * As the log text says, null means only the local session is logged out.
	 */
	SAML2Endpoint getSLOEndpoint() throws LoginFailedException {
		SAML2Endpoint endpoint = null;
		SAML2Binding binding = getBindingFromURLParameter();
		if (binding != null) {
			if (LOCATION.beDebug()) {
				LOCATION.debugT("SLO Binding specified by URL parameter: [{0}]", new Object[] {binding.getName()});
			}
			List<SAML2Endpoint> endpoints = trustedIdPConfig.getSingleLogoutEndpoints(binding);
			if (endpoints == null || endpoints.size() == 0) {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000131", 
						"Service Provider has no SLO endpoints configured by binding [{0}] for trusted Identity Provider [{1}] and only local session will be logged out.", 
						new Object[] {binding.getName(), trustedIdPConfig.getName()});
				return null;
			}
			endpoint = endpoints.get(0);
		} else {
			// The fallback path returns null, logged only at info level, when the trusted IdP has
			// no default logout endpoint.
			endpoint = trustedIdPConfig.getDefaultSingleLogoutEndpoint();
			if (endpoint == null) {
				SimpleLogger.log(Severity.INFO, CATEGORY, LOCATION, "ASJ.saml20_sp.000003", "Service Provider has no default SLO endpoint configured for trusted Identity Provider [{0}] and only local session will be logged out.", trustedIdPConfig.getName());
				return null;
			}
		}
		if (LOCATION.beDebug()) {
			LOCATION.debugT("SLO Endpoint for trusted Identity Provider [{0}]: \n{1}", new Object[] {trustedIdPConfig.getName(), endpoint});
		}
		return endpoint;
	}
	
	SAML2Binding getBindingFromURLParameter() throws LoginFailedException {
		return null;
	}

}
