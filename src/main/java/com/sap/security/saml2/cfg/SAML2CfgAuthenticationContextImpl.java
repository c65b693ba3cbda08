/*
 * Exposes one authentication context node's cfg sheet as typed values, read from the storage anew
 * on each call because the object is built uncached; each flag reads false when it is unset or
 * empty.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;

/**
 * An authentication context of the local provider, read from its node.
 */
public class SAML2CfgAuthenticationContextImpl extends SAML2CfgObject implements SAML2CfgAuthenticationContext {
    public SAML2CfgAuthenticationContextImpl(String cfgPath) {
        super(cfgPath, SHEET_CFG, false);
    }

    public String getName() {
        return getString("name");
    }

    public String getAlias() {
        return getString("alias");
    }

    public boolean isInteractive() {
        // Any stored text other than true, ignoring case and surrounding spaces, reads as false.
        return getBoolean("interactive", false);
    }

    public boolean isHTTPS() {
        return getBoolean("https", false);
    }

    public boolean isHTTP() {
        return getBoolean("http", false);
    }

    public boolean isCustom() {
        return getBoolean("custom", false);
    }
}
