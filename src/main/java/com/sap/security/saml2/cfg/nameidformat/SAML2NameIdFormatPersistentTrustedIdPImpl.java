package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;

/**
 * The persistent NameID format of a trusted IdP, read from its node.
 */
public class SAML2NameIdFormatPersistentTrustedIdPImpl extends SAML2CfgObject implements SAML2NameIdFormatPersistentTrustedIdP {
    public SAML2NameIdFormatPersistentTrustedIdPImpl(String cfgPath) {
        super(cfgPath, SHEET_CFG, false);
    }

    /**
     * Returns true if the format is configured and enabled.
     */
    public boolean isEnabled() {
        return getBoolean("enabled", false);
    }

    public boolean isAllowCreate() {
        return getBoolean("allow_create", false);
    }
}
