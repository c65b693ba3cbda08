package com.sap.security.saml2.commons;

import com.sap.security.saml2.commons.interfaces.services.ConsumedAssertionService;
import com.sap.security.saml2.commons.interfaces.services.ConsumedAssertionStorage;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;

import java.util.Date;

/**
 * Detects replayed assertions by recording each accepted assertion ID and its issuer in the
 * consumed-assertion storage until the assertion expires.
 */
public class ConsumedAssertionServiceImpl implements ConsumedAssertionService
{
    private static final String BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";

    private final ConsumedAssertionStorage storage;

    /**
     * Creates the service over the given storage.
     */
    ConsumedAssertionServiceImpl(ConsumedAssertionStorage storage)
    {
        this.storage = storage;
    }

    /**
     * The assertion expires at its Conditions NotOnOrAfter or, when that is absent, at the latest
     * NotOnOrAfter of its bearer subject confirmations.
     *
     * @throws SAML2Exception if the assertion states no expiry or the storage fails
     */
    public boolean isAlreadyConsumed(SAML2Assertion assertion) throws SAML2Exception
    {
        Date validity = assertion.getConditionsNotOnOrAfter();
        if (validity == null) {
            for (SAML2SubjectConfirmation confirmation : assertion.getSubjectConfirmations()) {
                if (BEARER.equals(confirmation.getMethod()) && confirmation.getSubjectConfirmationData() != null) {
                    Date notOnOrAfter = confirmation.getSubjectConfirmationData().getNotOnOrAfter();
                    if (notOnOrAfter != null && (validity == null || notOnOrAfter.after(validity))) {
                        validity = notOnOrAfter;
                    }
                }
            }
        }
        if (validity == null) {
            throw new SAML2Exception("Assertion " + assertion.getID() + " states no expiry");
        }
        String issuer = assertion.getIssuer() == null ? null : assertion.getIssuer().getName();
        return !storage.storeAssertion(assertion.getID(), issuer, validity.getTime());
    }
}
