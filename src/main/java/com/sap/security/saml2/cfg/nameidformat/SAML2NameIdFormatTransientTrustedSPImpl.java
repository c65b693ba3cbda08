package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2TrustedSPImpl;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatTransientTrustedSPSetter;

/**
 * The TRANSIENT NameID format of a trusted provider.
 */
public class SAML2NameIdFormatTransientTrustedSPImpl extends SAML2NameIdFormatBase implements SAML2NameIdFormatTransientTrustedSPSetter {
    /**
     * Creates the format for the trusted SP being edited, or for a new one when originator is
     * null; a format keeps no setting but the flag, so nothing is taken from the originator.
     */
    public SAML2NameIdFormatTransientTrustedSPImpl(SAML2TrustedSPImpl originator, boolean enabled) {
        super(SAML2NameIdFormat.TRANSIENT, enabled);
    }
}
