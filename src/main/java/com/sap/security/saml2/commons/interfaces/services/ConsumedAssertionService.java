package com.sap.security.saml2.commons.interfaces.services;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;

/**
 * Detects replayed assertions.
 */
public interface ConsumedAssertionService
{
    /**
     * Returns true if an assertion with this ID from this issuer was accepted before and has not
     * expired. Otherwise records it as consumed and returns false.
     */
    boolean isAlreadyConsumed(SAML2Assertion assertion) throws SAML2Exception;
}
