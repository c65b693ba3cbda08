package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * The settings the local providers share, cached until update(). The local SP and IdP are built
 * on this common provider and read these settings from it.
 */
public class SAML2LocalProviderImpl extends SAML2UpdateableProviderBase implements SAML2LocalProvider {
    private static final String KEY_NAME = "name";
    private static final String KEY_KEYSTORE_VIEW = "keystore_view";
    private static final String KEY_SIGNING_KEY_PAIR = "signing_key_pair";
    static final String KEY_ENCRYPTION_KEY_PAIR = "encryption_key_pair";
    private static final String KEY_INCLUDE_CERT = "include_cert_in_signature";
    private static final String KEY_SIGN_METADATA = "sign_metadata";
    private static final String CFG_NODE_AUTHN_CONTEXTS = "authn_contexts";

    /**
     * The provider whose settings are read: this one, or the common one of a local SP or IdP.
     */
    final SAML2LocalProviderImpl common;

    /**
     * Creates the common local provider of the node.
     */
    public SAML2LocalProviderImpl(String cfgPath) {
        this(cfgPath, null);
    }

    protected SAML2LocalProviderImpl(String cfgPath, SAML2LocalProviderImpl common) {
        super(cfgPath, SHEET_CFG, true);
        this.common = common != null ? common : this;
    }

    public String getName() {
        return common.getString(KEY_NAME);
    }

    public boolean isToIncludeCertInSignature() {
        return common.getBoolean(KEY_INCLUDE_CERT, false);
    }

    public PrivateKey getPrivateKeyForSignature() throws SAML2ConfigurationException {
        return SAML2KeystoreWrapper.getInstance().getPrivateKey(getKeyStoreViewName(), getSigningKeyPairName());
    }

    public Certificate getCertificateForSignature() throws SAML2ConfigurationException {
        return SAML2KeystoreWrapper.getInstance().getCertificate(getKeyStoreViewName(), getSigningKeyPairName());
    }

    public Certificate getCertificateForEncryption() throws SAML2ConfigurationException {
        String entryName = common.getString(KEY_ENCRYPTION_KEY_PAIR);
        return CfgUtils.isEmpty(entryName) ? null : SAML2KeystoreWrapper.getInstance().getCertificate(getKeyStoreViewName(), entryName);
    }

    public boolean isToSignMetadata() {
        return common.getBoolean(KEY_SIGN_METADATA, false);
    }

    public String getKeyStoreViewName() {
        return common.getString(KEY_KEYSTORE_VIEW);
    }

    public String getSigningKeyPairName() {
        return common.getString(KEY_SIGNING_KEY_PAIR);
    }

    /**
     * Returns the authentication context whose name (its class reference) is the given one.
     */
    public SAML2CfgAuthenticationContext getAuthenticationContextByName(String name) {
        for (String path : common.getSubNodePaths(CFG_NODE_AUTHN_CONTEXTS)) {
            SAML2CfgAuthenticationContextImpl context = new SAML2CfgAuthenticationContextImpl(path);
            if (context.getName() != null && context.getName().equals(name)) {
                return context;
            }
        }
        return null;
    }
}
