package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatX509TrustedSPSetter;

/**
 * The X509_SUBJECT_NAME NameID format of a trusted provider.
 */
public class SAML2NameIdFormatX509TrustedSPImpl extends SAML2NameIdFormatBase implements SAML2NameIdFormatX509TrustedSPSetter {
    /**
     * Creates the format, enabled.
     */
    public SAML2NameIdFormatX509TrustedSPImpl() {
        super(SAML2NameIdFormat.X509_SUBJECT_NAME, true);
    }
}
