package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsSetter;

/**
 * The WINDOWS_DOMAIN_QUALIFIED_NAME NameID format of a trusted provider.
 */
public class SAML2NameIdFormatWindowsImpl extends SAML2NameIdFormatBase implements SAML2NameIdFormatWindowsSetter {
    /**
     * Creates the format, enabled.
     */
    public SAML2NameIdFormatWindowsImpl() {
        super(SAML2NameIdFormat.WINDOWS_DOMAIN_QUALIFIED_NAME, true);
    }
}
