package com.sap.security.saml2.cfg.metadata;

/**
 * The base URL that the endpoint locations in the metadata are built from. Placeholder: the
 * metadata issue gives it its members.
 */
public class SAML2EndpointURL {
}
