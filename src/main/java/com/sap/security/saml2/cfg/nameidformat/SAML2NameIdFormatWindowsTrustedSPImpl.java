package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsTrustedSPSetter;

/**
 * The WINDOWS_DOMAIN_QUALIFIED_NAME NameID format of a trusted provider.
 */
public class SAML2NameIdFormatWindowsTrustedSPImpl extends SAML2NameIdFormatBase implements SAML2NameIdFormatWindowsTrustedSPSetter {
    /**
     * Creates the format, enabled.
     */
    public SAML2NameIdFormatWindowsTrustedSPImpl() {
        super(SAML2NameIdFormat.WINDOWS_DOMAIN_QUALIFIED_NAME, true);
    }
}
