package com.sap.security.saml2.cfg.interfaces.read;

import java.util.List;

/**
 * The settings of the service that writes the common domain cookie for external callers.
 */
public interface SAML2ExternalCDCWriter {
    /**
     * Returns the identity providers, besides the trusted ones, that may be written; empty if none.
     */
    List<String> getAdditionalIdPs();

    /**
     * Returns the URLs the service may redirect to, in their order; empty if none.
     */
    List<String> getRedirectURLWhitelist();

    /**
     * Returns how many labels the cookie domain drops from the host name, or null.
     */
    Integer getDomainRelaxationLevel();

    /**
     * Returns the maximum age of the cookie, or null.
     */
    Integer getCDCMaxAge();
}
