package com.sap.security.saml2.cfg.metadata;

import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Turns the local providers' configuration into SAML 2.0 metadata. Placeholder: the metadata
 * issue writes it.
 */
public final class SAML2MetadataGenerator {
    private static final SAML2MetadataGenerator INSTANCE = new SAML2MetadataGenerator();

    private SAML2MetadataGenerator() {
    }

    public static SAML2MetadataGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the metadata of the local providers, signed when a key is given.
     */
    public String generateMetadata(SAML2LocalProvidersConfig config, SAML2EndpointURL url, PrivateKey privateKey,
            Certificate certificate, SAML2MetadataMode mode) throws SAML2ConfigurationException {
        throw new UnsupportedOperationException("SAML2 metadata generation is not written yet");
    }
}
