package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

/**
 * A NameID format to be written with a trusted provider; SAML2NameIdFormatWindowsTrustedSPImpl creates it.
 */
public interface SAML2NameIdFormatWindowsTrustedSPSetter {
}
