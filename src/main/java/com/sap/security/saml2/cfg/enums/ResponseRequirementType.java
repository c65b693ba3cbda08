package com.sap.security.saml2.cfg.enums;

/**
 * How the service provider asks the identity provider where to send its response: by the index of
 * an assertion consumer service, or by its URL and binding.
 */
public enum ResponseRequirementType
{
    INDEX, URL_AND_BINDING
}
