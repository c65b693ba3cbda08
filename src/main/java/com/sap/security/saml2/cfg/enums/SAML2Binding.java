package com.sap.security.saml2.cfg.enums;

/**
 * The SAML 2.0 bindings a message travels by.
 */
public enum SAML2Binding
{
    HTTP_REDIRECT_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"),
    HTTP_POST_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"),
    HTTP_ARTIFACT_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact"),
    SOAP_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:SOAP");

    private final String name;

    private SAML2Binding(String name)
    {
        this.name = name;
    }

    /**
     * Returns the URI that names this value in SAML 2.0 messages, metadata and the configuration.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the value that the given URI names, or null if none has it.
     */
    public static SAML2Binding fromName(String name)
    {
        for (SAML2Binding value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }
}
