package com.sap.security.saml2.sp.sso;

import static com.sap.security.saml2.sp.sso.TestMessages.*;
import static org.junit.Assert.assertEquals;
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
    public void signedResponseIsAccepted() throws Exception
    {
        LoginResult loginResult = validate(signed(response(signed(assertion()))));
        assertEquals("alice", loginResult.getPrincipalNameId());
        assertEquals("s-1", loginResult.getSessionIndex());
        assertEquals("attributes: {mail=[alice@example.com]}", loginResult.getAuditData().toString());
    }

    @Test
    public void changedSignedContentIsRefused() throws Exception
    {
        String response = signed(response(assertion())).replace(">alice<", ">alicf<");
        assertRefused(response, "SAML2Response signature verification failed.");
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
        String plain = response(assertion().replace(" xmlns:saml=\"" + SAML2XMLUtils.SAML_NS + "\"", ""));
        String inPlace = encryptedInPlace(plain, "Assertion", "EncryptedAssertion");
        assertEquals("alice", validate(signed(inPlace)).getPrincipalNameId());
        String encryptedAttribute = encryptedInPlace(assertion(), "Attribute", "EncryptedAttribute");
        assertEquals("attributes: {mail=[alice@example.com]}",
                validate(signed(response(encryptedAttribute))).getAuditData().toString());
    }

    @Test
    public void expiredWrongAudienceAndReplayedAssertionsAreRefused() throws Exception
    {
        assertRefused(signed(response(assertion(nameID(), -3600, SP))), "SAML2Assertion has expired.");
        assertRefused(signed(response(assertion(nameID(), 300, "https://other.example.com"))),
                "Service Provider does not match specified audience in the SAML2Assertion.");
        String response = signed(response(assertion()));
        validate(response);
        assertRefused(response, "SAML2Assertion received is already consumed.");
    }
}
