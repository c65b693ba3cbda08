package com.sap.security.saml2.cfg.enums;

/**
 * Which role descriptors the metadata of the local providers holds.
 */
public enum SAML2MetadataMode
{
    SERVICE_PROVIDER, IDENTITY_PROVIDER, IDENTITY_AND_SERVICE_PROVIDERS
}
