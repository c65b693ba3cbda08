package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatKerberosTrustedSPSetter;

/**
 * The KERBEROS NameID format of a trusted provider.
 */
public class SAML2NameIdFormatKerberosTrustedSPImpl extends SAML2NameIdFormatBase implements SAML2NameIdFormatKerberosTrustedSPSetter {
    /**
     * Creates the format, enabled.
     */
    public SAML2NameIdFormatKerberosTrustedSPImpl() {
        super(SAML2NameIdFormat.KERBEROS, true);
    }
}
