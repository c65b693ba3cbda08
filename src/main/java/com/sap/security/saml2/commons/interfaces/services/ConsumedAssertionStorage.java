package com.sap.security.saml2.commons.interfaces.services;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * Keeps the IDs of the assertions a provider has accepted, until they expire.
 */
public interface ConsumedAssertionStorage
{
    void init() throws SAML2ConfigurationException, SAML2Exception;

    void destroy();

    /**
     * Records the assertion ID from the issuer as consumed until the given time in epoch
     * milliseconds. Returns false if it is recorded and not expired already.
     */
    boolean storeAssertion(String assertionId, String issuer, long validity) throws SAML2Exception;
}
