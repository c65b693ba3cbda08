/*
 * Checks that SAML2ArtifactImpl builds an artifact value and parses it back to the same fields. It
 * also checks that values of the wrong length, non-Base64 text and a wrong type code are refused.
 */
package com.sap.security.saml2.lib.assertions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class SAML2ArtifactImplTest
{
    @Test
    public void builtArtifactParsesBackToItsFields() throws Exception
    {
        byte[] handle = SAML2Utils.generateUUID(20);
        // Index 500 needs both endpoint-index bytes, so a byte-order fault would show here.
        SAML2ArtifactImpl built = new SAML2ArtifactImpl(500, "https://idp.example.com", handle);

        SAML2ArtifactImpl parsed = new SAML2ArtifactImpl(built.getValue());

        assertEquals(500, parsed.getEndpointIndex());
        // The source ID is the SHA-1 digest of the issuer's entity ID, not the ID itself.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("https://idp.example.com".getBytes()),
                parsed.getSourceID());
        assertArrayEquals(handle, parsed.getMessageHandle());
        assertArrayEquals(new byte[] {0, 4}, parsed.getTypeCode());
    }

    @Test
    public void wrongLengthAndWrongTypeCodeAreRefused() throws Exception
    {
        // A type 0x0004 artifact is 44 bytes: two for the type code, two for the index, a 20-byte
        // source ID and a 20-byte handle. 43 bytes is one short.
        assertRefused(SAML2Utils.encodeBase64(new byte[43]));
        assertRefused("not base64 at all!");
        byte[] bytes = SAML2Utils.decodeBase64(
                new SAML2ArtifactImpl(0, "https://idp.example.com", new byte[20]).getValue());
        // Changing the second byte turns type code 0x0004 into 0x0005, with the length still
        // correct.
        bytes[1] = 0x05;
        assertRefused(SAML2Utils.encodeBase64(bytes));
    }

    private static void assertRefused(String value)
    {
        try {
            new SAML2ArtifactImpl(value);
            fail("accepted " + value + " (" + Arrays.toString(SAML2Utils.decodeBase64(value)) + ")");
        } catch (SAML2Exception expected) {
            // refused as it should be
        }
    }
}
