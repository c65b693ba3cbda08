package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedTrustedSPSetter;

/**
 * The UNSPECIFIED NameID format of a trusted provider.
 */
public class SAML2NameIdFormatUnspecifiedTrustedSPImpl extends SAML2NameIdFormatBase implements SAML2NameIdFormatUnspecifiedTrustedSPSetter {
    /**
     * Creates the format, enabled.
     */
    public SAML2NameIdFormatUnspecifiedTrustedSPImpl() {
        super(SAML2NameIdFormat.UNSPECIFIED, true);
    }
}
