/*
 * Checks that AssertionValidationService decrypts an EncryptedAssertion given as text with the
 * SP's key. It must return the signed assertion and record its subject in the LoginResult.
 */
package com.sap.security.saml2.sp.sso;

import static com.sap.security.saml2.sp.sso.TestMessages.*;
import static org.junit.Assert.assertEquals;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;

import org.junit.Test;

public class AssertionValidationServiceTest
{
    @Test
    public void encryptedAssertionGivenAsStringIsDecrypted() throws Exception
    {
        String assertion = signed(assertion());
        LoginResult loginResult = new LoginResult();
        SAML2Assertion result = new AssertionValidationService(LOCAL_SP, TRUSTED_IDP, ACS, loginResult, true, null,
                false).validateAssertion(encrypted(assertion, "EncryptedAssertion", false), CONFIG);
        // The decrypted assertion must equal the signed text exactly, so decryption keeps both its
        // form and its signature.
        assertEquals(assertion, result.getXMLRepresentation());
        assertEquals("alice", loginResult.getPrincipalNameId());
    }
}
