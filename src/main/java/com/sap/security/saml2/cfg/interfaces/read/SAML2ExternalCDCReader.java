package com.sap.security.saml2.cfg.interfaces.read;

import java.util.List;

/**
 * The settings of the service that reads the common domain cookie for external callers.
 */
public interface SAML2ExternalCDCReader {
    /**
     * Returns the URLs the service may redirect to, in their order; empty if none.
     */
    List<String> getRedirectURLWhitelist();
}
