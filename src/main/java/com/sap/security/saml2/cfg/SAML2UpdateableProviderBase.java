package com.sap.security.saml2.cfg;

/**
 * A provider whose settings are re-read when the configuration of its node changes.
 */
public abstract class SAML2UpdateableProviderBase extends SAML2CfgObject {
    protected SAML2UpdateableProviderBase(String cfgPath, String propertySheetName, boolean cached) {
        super(cfgPath, propertySheetName, cached);
    }

    /**
     * Re-reads the provider's settings from the storage.
     */
    public void update() {
        reload();
    }
}
