/*
 * Reads one trusted identity provider's settings from its configuration node, adding the IdP-only
 * settings to those inherited from SAML2TrustedProviderImpl. Every getter goes to the storage when
 * it is called, and the superclass is built with its cached flag set to false. Endpoints are
 * rebuilt from the "endpoints" sub-nodes on each call and filtered by type. Certificates are entry
 * names resolved in the local provider's keystore view. The persistent NameID format has its own
 * node below "name_id_formats".
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatPersistentTrustedIdPImpl;

import java.security.PublicKey;
import java.util.List;

/**
 * A trusted identity provider, read from its node (property sheet "trusted_idp"). Without a stored
 * value, signed responses, assertions and logout messages are required, nothing is required
 * encrypted, and the response requirement is unset (index -1).
 */
public class SAML2TrustedIdPImpl extends SAML2TrustedProviderImpl implements SAML2TrustedIdP {
    static final String CFG_PROPERTY_SHEET = "trusted_idp";

    public SAML2TrustedIdPImpl(String cfgPath, SAML2LocalProvider localProvider) {
        super(cfgPath, CFG_PROPERTY_SHEET, localProvider);
    }

    /**
     * Returns true if this is the default trusted IdP of its configuration.
     */
    boolean isDefault() {
        // A missing value counts as false, so an IdP is the default only if its node says so.
        return getBoolean("default", false);
    }

    public SAML2NameIdFormat getDefaultNameIdFormat() {
        // The result is null when nothing is stored or the URI matches no format, since
        // equals(null) is false for every value.
        return SAML2NameIdFormat.fromName(getString("default_name_id_format"));
    }

    public SAML2NameIdFormatPersistentTrustedIdP getNameIdFormatPersistent() {
        // The node is named by the enum constant, not the URI: for cfgPath "/c/idp1" the path is
        // "/c/idp1/name_id_formats/PERSISTENT".
        SAML2NameIdFormatPersistentTrustedIdPImpl format = new SAML2NameIdFormatPersistentTrustedIdPImpl(getCfgPath() + "/"
                + CFG_NODE_NAME_ID_FORMATS + "/" + SAML2NameIdFormat.PERSISTENT.name());
        // Callers get null, not a disabled object, when the format is switched off.
        return format.isEnabled() ? format : null;
    }

    public List<String> getAuthenticationContextNames() {
        return getStrings("authn_contexts");
    }

    public ResponseRequirementType getResponseRequirementType() {
        // Null when unset. The index (-1) and the URL then say nothing either.
        return getEnum("response_requirement_type", ResponseRequirementType.class, null);
    }

    public int getResponseRequirementAssertionConsumerIndex() {
        // -1 stands for no stored index.
        return getInt("response_requirement_acs_index", -1);
    }

    public String getResponseRequirementAssertionConsumerURL() {
        return getString("response_requirement_acs_url");
    }

    public SAML2Binding getResponseRequirementBinding() {
        // Null for a missing or unknown binding URI.
        return SAML2Binding.fromName(getString("response_requirement_binding"));
    }

    public PublicKey getPublicKeyForEncryption() throws SAML2ConfigurationException {
        // The stored value names a keystore entry, and only its certificate's public key is
        // returned.
        return getCertificate("enc_cert").getPublicKey();
    }

    public List<SAML2Endpoint> getSingleSignOnEndpoints(SAML2Binding binding) {
        // A null binding returns the SSO endpoints of every binding.
        return getEndpoints(SAML2EndpointImpl.TYPE_SSO, binding);
    }

    public SAML2Endpoint getDefaultSingleSignOnEndpoint() {
        return getDefaultEndpoint(SAML2EndpointImpl.TYPE_SSO);
    }

    public List<SAML2Endpoint> getSingleLogoutEndpoints(SAML2Binding binding) {
        return getEndpoints(SAML2EndpointImpl.TYPE_SLO, binding);
    }

    public SAML2Endpoint getDefaultSingleLogoutEndpoint() {
        return getDefaultEndpoint(SAML2EndpointImpl.TYPE_SLO);
    }

    public SignatureOption isToRequireSignedAuthnResponses() {
        return getEnum("require_signed_authn_responses", SignatureOption.class, SignatureOption.ALWAYS);
    }

    public SignatureOption isToRequireSignedAssertions() {
        return getEnum("require_signed_assertions", SignatureOption.class, SignatureOption.ALWAYS);
    }

    public SignatureOption isToRequireSignedSingleLogoutMessages() {
        return getEnum("require_signed_slo_messages", SignatureOption.class, SignatureOption.ALWAYS);
    }

    public boolean isToRequireEncryptedSingleLogoutSubject() {
        return getBoolean("require_encrypted_slo_subject", false);
    }

    public EncryptionOption getRequiredEncryptedAuthnResponseElements() {
        return getEnum("require_encrypted_authn_response_elements", EncryptionOption.class, EncryptionOption.NONE);
    }
}
