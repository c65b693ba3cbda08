/*
 * Adds the settings only the service provider has, read from its own cached node, to the shared
 * ones taken from the common local provider. Its encryption private key uses the common provider's
 * keystore view and encryption entry, so an empty entry makes SAML2KeystoreWrapper throw. Unset
 * SSO flags read false, and an unset clock skew reads as 0 seconds.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;

import java.security.PrivateKey;

/**
 * The settings of the local service provider, cached until update(); the shared ones come from
 * the common local provider.
 */
public class SAML2LocalSPImpl extends SAML2LocalProviderImpl implements SAML2LocalSP {
    public SAML2LocalSPImpl(String cfgPath, SAML2LocalProviderImpl common) {
        super(cfgPath, common);
    }

    public PrivateKey getPrivateKeyForEncryption() throws SAML2ConfigurationException {
        return SAML2KeystoreWrapper.getInstance().getPrivateKey(getKeyStoreViewName(), common.getString(KEY_ENCRYPTION_KEY_PAIR));
    }

    public boolean isSPInitiatedSSOEnabled() {
        return getBoolean("sp_initiated_sso", false);
    }

    public boolean isIdPInitiatedSSOEnabled() {
        return getBoolean("idp_initiated_sso", false);
    }

    public int getClockSkewToleranceInSeconds() {
        return getInt("clock_skew_tolerance", 0);
    }

    public String getAffiliation() {
        return getString("affiliation");
    }
}
