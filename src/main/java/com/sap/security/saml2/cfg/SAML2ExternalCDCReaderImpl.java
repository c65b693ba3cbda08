package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCReader;

import java.util.List;

/**
 * The external CDC read service settings, read from node "external_cdc_reader" on every call.
 */
public class SAML2ExternalCDCReaderImpl extends SAML2CfgObject implements SAML2ExternalCDCReader {
    public SAML2ExternalCDCReaderImpl() {
        super("external_cdc_reader", SHEET_CFG, false);
    }

    public List<String> getRedirectURLWhitelist() {
        return getStrings("allowed_redirect_urls");
    }
}
