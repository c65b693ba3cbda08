package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCWriter;

import java.util.List;

/**
 * The external CDC write service settings, read from node "external_cdc_writer" on every call.
 * The redirect whitelist is stored under "allowed_redirect_url", as the writer's setter stores it.
 */
public class SAML2ExternalCDCWriterImpl extends SAML2CfgObject implements SAML2ExternalCDCWriter {
    public SAML2ExternalCDCWriterImpl() {
        super("external_cdc_writer", SHEET_CFG, false);
    }

    public List<String> getAdditionalIdPs() {
        return getStrings("allowed_additional_idps");
    }

    public List<String> getRedirectURLWhitelist() {
        return getStrings("allowed_redirect_url");
    }

    public Integer getDomainRelaxationLevel() {
        return getInteger("domain_relax_level");
    }

    public Integer getCDCMaxAge() {
        return getInteger("cdc_max_age");
    }
}
