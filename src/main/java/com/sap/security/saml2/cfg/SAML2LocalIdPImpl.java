package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;

/**
 * The local identity provider; it has no settings of its own beyond the common ones.
 */
public class SAML2LocalIdPImpl extends SAML2LocalProviderImpl implements SAML2LocalIdP {
    public SAML2LocalIdPImpl(String cfgPath, SAML2LocalProviderImpl common) {
        super(cfgPath, common);
    }
}
