/*
 * Runs ResponseValidationService over responses built by TestMessages and checks what it accepts
 * and the exact reasons it refuses. Each case parses the XML into a SAML2Response and sets the IdP
 * name on a fresh LoginResult first. It then validates against the local SP and trusted IdP and
 * reads the outcome from that LoginResult. Because the trusted IdP requires signed responses,
 * every response meant to pass is signed only after its content is complete.
 */
package com.sap.security.saml2.sp.sso;

import static com.sap.security.saml2.sp.sso.TestMessages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import javax.security.auth.login.LoginException;

import org.junit.Test;

public class ResponseValidationServiceTest
{
    private static LoginResult validate(String responseXML) throws Exception
    {
        LoginResult loginResult = new LoginResult();
        loginResult.setIdpName(IDP);
        new ResponseValidationService((SAML2Response) SAML2ProtocolFactory.getInstance().createProtocolToken(responseXML), LOCAL_SP,
                TRUSTED_IDP, ACS, loginResult, true, null).validateResponse();
        return loginResult;
    }

    /**
     * Passes only if validation throws a LoginException whose message equals the reason exactly;
     * an accepted response fails the test.
     */
    private static void assertRefused(String responseXML, String reason) throws Exception
    {
        try {
            validate(responseXML);
            fail("accepted");
        } catch (LoginException e) {
            assertEquals(reason, e.getMessage());
        }
    }

    @Test
    public void changedUnsignedOrOtherwiseSignedResponsesAreRefused() throws Exception
    {
        // Editing the NameID after signing leaves a signature whose digest no longer matches the
        // content.
        String response = signed(response(assertion())).replace(">alice<", ">alicf<");
        assertRefused(response, "SAML2Response signature verification failed.");
        // A signed assertion inside an unsigned response is refused, because the response itself
        // must carry a signature.
        assertRefused(response(signed(assertion())), "Received SAML2Response is not signed but it is required to be signed.");

        String assertion = signed(assertion());
        // Cuts the assertion's own signature out and moves it right after the response's Issuer,
        // where a response signature sits. Its reference still points at the assertion's ID, so it
        // must not be taken as the response's signature.
        String signature = assertion.substring(assertion.indexOf("<ds:Signature"),
                assertion.indexOf("</ds:Signature>") + "</ds:Signature>".length());
        String unsigned = response(assertion.replace(signature, ""));
        int afterIssuer = unsigned.indexOf("</saml:Issuer>") + "</saml:Issuer>".length();
        try {
            validate(unsigned.substring(0, afterIssuer) + signature + unsigned.substring(afterIssuer));
            fail("accepted a signature of the assertion as the Response's");
        } catch (LoginException e) {
            // The detail about the reference is carried by the cause, not by the LoginException's
            // own message.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().endsWith("does not reference the element itself"));
        }
    }

    @Test
    public void encryptedAssertionAndEncryptedNameIDAreDecrypted() throws Exception
    {
        String encryptedAssertion = encrypted(signed(assertion()), "EncryptedAssertion", true);
        assertEquals("alice", validate(signed(response(encryptedAssertion))).getPrincipalNameId());
        String encryptedNameID = encrypted(nameID(), "EncryptedID", false);
        assertEquals("alice", validate(signed(response(assertion(encryptedNameID, 300, SP)))).getPrincipalNameId());
    }

    @Test
    public void encryptedAttributeAndAssertionEncryptedInPlaceAreDecrypted() throws Exception
    {
        // Dropping the assertion's own saml declaration makes it rely on the response's
        // declaration. The encrypted text therefore holds prefixes that only its former ancestors
        // define.
        String plain = response(assertion().replace(" xmlns:saml=\"" + SAML2XMLUtils.SAML_NS + "\"", ""));
        String inPlace = encryptedInPlace(plain, "Assertion", "EncryptedAssertion");
        assertEquals("alice", validate(signed(inPlace)).getPrincipalNameId());
        // Encrypts the mail attribute inside an assertion; once decrypted, the attribute must show
        // up in the audit data.
        String encryptedAttribute = encryptedInPlace(assertion(), "Attribute", "EncryptedAttribute");
        assertEquals("attributes: {mail=[alice@example.com]}",
                validate(signed(response(encryptedAttribute))).getAuditData().toString());
    }

    @Test
    public void expiredAndWrongAudienceAssertionsAreRefused() throws Exception
    {
        // A validity of -3600 seconds puts NotOnOrAfter an hour in the past, far beyond the local
        // SP's 180 seconds of clock skew tolerance.
        assertRefused(signed(response(assertion(nameID(), -3600, SP))), "SAML2Assertion has expired.");
        assertRefused(signed(response(assertion(nameID(), 300, "https://other.example.com"))),
                "Service Provider does not match specified audience in the SAML2Assertion.");
    }
}
