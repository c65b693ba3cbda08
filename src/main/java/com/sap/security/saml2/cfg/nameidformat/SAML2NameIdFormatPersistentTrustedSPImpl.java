package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2TrustedSPImpl;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedSPSetter;

/**
 * The PERSISTENT NameID format of a trusted provider.
 */
public class SAML2NameIdFormatPersistentTrustedSPImpl extends SAML2NameIdFormatBase implements SAML2NameIdFormatPersistentTrustedSPSetter {
    /**
     * Creates the format for the trusted SP being edited, or for a new one when originator is
     * null; a format keeps no setting but the flag, so nothing is taken from the originator.
     */
    public SAML2NameIdFormatPersistentTrustedSPImpl(SAML2TrustedSPImpl originator, boolean enabled) {
        super(SAML2NameIdFormat.PERSISTENT, enabled);
    }
}
