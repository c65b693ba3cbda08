package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailTrustedSPSetter;

/**
 * The EMAIL NameID format of a trusted provider.
 */
public class SAML2NameIdFormatEmailTrustedSPImpl extends SAML2NameIdFormatBase implements SAML2NameIdFormatEmailTrustedSPSetter {
    /**
     * Creates the format, enabled.
     */
    public SAML2NameIdFormatEmailTrustedSPImpl() {
        super(SAML2NameIdFormat.EMAIL, true);
    }
}
