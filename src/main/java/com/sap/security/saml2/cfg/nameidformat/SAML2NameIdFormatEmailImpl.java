package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailSetter;

/**
 * The EMAIL NameID format of a trusted provider.
 */
public class SAML2NameIdFormatEmailImpl extends SAML2NameIdFormatBase implements SAML2NameIdFormatEmailSetter {
    /**
     * Creates the format, enabled.
     */
    public SAML2NameIdFormatEmailImpl() {
        super(SAML2NameIdFormat.EMAIL, true);
    }
}
