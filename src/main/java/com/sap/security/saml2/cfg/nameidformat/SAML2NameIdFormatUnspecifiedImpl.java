package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedSetter;

/**
 * The UNSPECIFIED NameID format of a trusted provider.
 */
public class SAML2NameIdFormatUnspecifiedImpl extends SAML2NameIdFormatBase implements SAML2NameIdFormatUnspecifiedSetter {
    /**
     * Creates the format, enabled.
     */
    public SAML2NameIdFormatUnspecifiedImpl() {
        super(SAML2NameIdFormat.UNSPECIFIED, true);
    }
}
