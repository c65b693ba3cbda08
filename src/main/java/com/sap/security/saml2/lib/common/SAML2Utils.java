package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Helpers for SAML 2.0 values: Base64, SHA-1 source IDs, hex, random handles and attributes.
 */
public final class SAML2Utils
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private SAML2Utils()
    {
    }

    /**
     * Returns the given number of random bytes, such as an artifact's message handle.
     */
    public static byte[] generateUUID(int length)
    {
        byte[] result = new byte[length];
        RANDOM.nextBytes(result);
        return result;
    }

    /**
     * Returns the bytes as upper-case hex, two digits a byte.
     */
    public static String byteArrayToHEXString(byte[] bytes)
    {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            result.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return result.toString();
    }

    public static String encodeBase64(byte[] bytes)
    {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Base64-encodes the UTF-8 bytes of the text, as Basic authentication does with
     * "user:password".
     */
    public static String encodeBase64AsString(String text)
    {
        return encodeBase64(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes Base64, ignoring line breaks and other white space. Returns null if the text is null
     * or not Base64.
     */
    public static byte[] decodeBase64(String text)
    {
        if (text == null) {
            return null;
        }
        try {
            return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the 20-byte SHA-1 hash of the name's bytes, the source ID of an artifact issuer. The
     * bytes are taken as the service provider's IdP lookup takes them.
     */
    public static byte[] calculateSha1Hash(String name) throws SAML2Exception
    {
        try {
            return MessageDigest.getInstance("SHA-1").digest(name.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new SAML2Exception("SHA-1 is not available", e);
        }
    }

    /**
     * Returns the attributes of the assertion's attribute statements. Encrypted attributes are
     * decrypted with the key if one is given, and skipped otherwise.
     *
     * @throws SAML2Exception if an encrypted attribute cannot be decrypted
     */
    public static AttributeValues extractAttributeValues(SAML2Assertion assertion, PrivateKey decryptionKey)
            throws SAML2Exception
    {
        AttributeValues result = new AttributeValues();
        for (SAML2AttributeStatement statement : assertion.getAttributeStatements()) {
            for (SAML2Attribute attribute : statement.getAttributes()) {
                result.addValues(attribute.getName(), attribute.getValues());
            }
            if (decryptionKey != null) {
                for (SAML2EncryptedAttribute encrypted : statement.getEncryptedAttributes()) {
                    SAML2Attribute attribute = encrypted.decrypt(decryptionKey);
                    result.addValues(attribute.getName(), attribute.getValues());
                }
            }
        }
        return result;
    }
}
