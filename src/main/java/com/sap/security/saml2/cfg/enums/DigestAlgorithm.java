package com.sap.security.saml2.cfg.enums;

/**
 * The XML Signature digest algorithms of signed messages.
 */
public enum DigestAlgorithm
{
    SHA1("http://www.w3.org/2000/09/xmldsig#sha1"),
    SHA256("http://www.w3.org/2001/04/xmlenc#sha256");

    private final String name;

    private DigestAlgorithm(String name)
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
     * Returns the URI, which is what a message's setDigestAlgorithm takes.
     */
    public String toString()
    {
        return name;
    }

    /**
     * Returns the value that the given URI names, or null if none has it.
     */
    public static DigestAlgorithm fromName(String name)
    {
        for (DigestAlgorithm value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }
}
