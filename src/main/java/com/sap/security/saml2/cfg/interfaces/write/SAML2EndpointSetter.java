package com.sap.security.saml2.cfg.interfaces.write;

/**
 * An endpoint to be written with a trusted provider; SAML2EndpointImpl creates it.
 */
public interface SAML2EndpointSetter {
}
