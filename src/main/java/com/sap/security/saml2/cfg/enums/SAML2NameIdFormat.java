package com.sap.security.saml2.cfg.enums;

/**
 * The NameID formats of SAML 2.0.
 */
public enum SAML2NameIdFormat
{
    UNSPECIFIED("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"),
    EMAIL("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"),
    X509_SUBJECT_NAME("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName"),
    WINDOWS_DOMAIN_QUALIFIED_NAME("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName"),
    KERBEROS("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos"),
    PERSISTENT("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent"),
    TRANSIENT("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

    private final String name;

    private SAML2NameIdFormat(String name)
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
    public static SAML2NameIdFormat fromName(String name)
    {
        for (SAML2NameIdFormat value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }
}
