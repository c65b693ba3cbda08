package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The settings a trusted IdP and a trusted SP share. They are read from the storage on every
 * call, so a change written to the storage is seen at once. Certificates are named entries of the
 * local provider's keystore view. Without a stored value, a provider is disabled, signs nothing,
 * requires signed artifact resolution messages and digests with SHA-256.
 */
public abstract class SAML2TrustedProviderImpl extends SAML2UpdateableProviderBase implements SAML2TrustedProvider {
    static final String KEY_NAME = "name";
    static final String CFG_NODE_ENDPOINTS = "endpoints";
    public static final String CFG_NODE_NAME_ID_FORMATS = "name_id_formats";

    private final SAML2LocalProvider localProvider;

    protected SAML2TrustedProviderImpl(String cfgPath, String propertySheetName, SAML2LocalProvider localProvider) {
        super(cfgPath, propertySheetName, false);
        this.localProvider = localProvider;
    }

    public String getName() {
        return getString(KEY_NAME);
    }

    public boolean isEnabled() {
        return getBoolean("enabled", false);
    }

    public SAML2Endpoint getArtifactResolutionEndpoint(int index) {
        for (SAML2Endpoint endpoint : getEndpoints(SAML2EndpointImpl.TYPE_ARS, null)) {
            Integer endpointIndex = ((SAML2EndpointImpl) endpoint).getIndex();
            if (endpointIndex != null && endpointIndex.intValue() == index) {
                return endpoint;
            }
        }
        return null;
    }

    public SignatureOption isToSignArtifactResolutionMessages() {
        return getEnum("sign_ars_messages", SignatureOption.class, SignatureOption.NEVER);
    }

    public SignatureOption isToRequireSignedArtifactResolutionMessages() {
        return getEnum("require_signed_ars_messages", SignatureOption.class, SignatureOption.ALWAYS);
    }

    public DigestAlgorithm getDigestAlgorithm() {
        DigestAlgorithm algorithm = DigestAlgorithm.fromName(getString("sig_algorithm"));
        return algorithm != null ? algorithm : DigestAlgorithm.SHA256;
    }

    public Certificate getCertificateForSignature() throws SAML2ConfigurationException {
        return getCertificate("signing_cert");
    }

    /**
     * Returns the provider of that name, or null if none has it.
     */
    static <T extends SAML2TrustedProvider> T findByName(Collection<T> providers, String name) {
        for (T provider : providers) {
            if (provider.getName() != null && provider.getName().equals(name)) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Returns the certificate that the key names in the local provider's keystore view.
     */
    protected Certificate getCertificate(String key) throws SAML2ConfigurationException {
        return SAML2KeystoreWrapper.getInstance().getCertificate(localProvider.getKeyStoreViewName(), getString(key));
    }

    /**
     * Returns the endpoints of the type, of the binding or of all bindings when it is null.
     */
    protected List<SAML2Endpoint> getEndpoints(String type, SAML2Binding binding) {
        List<SAML2Endpoint> result = new ArrayList<SAML2Endpoint>();
        for (String path : getSubNodePaths(CFG_NODE_ENDPOINTS)) {
            SAML2EndpointImpl endpoint = new SAML2EndpointImpl(new SAML2CfgObject(path, SHEET_CFG, false));
            if (type.equals(endpoint.getType()) && (binding == null || binding == endpoint.getBinding())) {
                result.add(endpoint);
            }
        }
        return result;
    }

    /**
     * Returns the endpoint of the type marked default, else the first one, else null.
     */
    protected SAML2Endpoint getDefaultEndpoint(String type) {
        List<SAML2Endpoint> endpoints = getEndpoints(type, null);
        for (SAML2Endpoint endpoint : endpoints) {
            if (((SAML2EndpointImpl) endpoint).isDefault()) {
                return endpoint;
            }
        }
        return endpoints.isEmpty() ? null : endpoints.get(0);
    }
}
