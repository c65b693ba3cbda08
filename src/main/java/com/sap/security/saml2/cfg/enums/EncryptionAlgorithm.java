package com.sap.security.saml2.cfg.enums;

/**
 * The XML Encryption algorithms for the content keys of encrypted elements.
 */
public enum EncryptionAlgorithm
{
    AES128("http://www.w3.org/2001/04/xmlenc#aes128-cbc"),
    AES256("http://www.w3.org/2001/04/xmlenc#aes256-cbc"),
    TRIPLEDES("http://www.w3.org/2001/04/xmlenc#tripledes-cbc");

    private final String name;

    private EncryptionAlgorithm(String name)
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
}
