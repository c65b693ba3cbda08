package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;

import java.util.List;

/**
 * The settings of a trusted service provider.
 */
public interface SAML2TrustedSP extends SAML2TrustedProvider
{
    /**
     * Returns the enabled NameID formats; empty if none.
     */
    List<SAML2NameIdFormat> getNameIdFormats();
}
