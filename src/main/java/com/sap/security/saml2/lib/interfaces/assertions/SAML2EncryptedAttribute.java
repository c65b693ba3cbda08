package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;

import java.security.PrivateKey;

/**
 * The XML Encryption form of an attribute.
 */
public interface SAML2EncryptedAttribute
{
    /**
     * Decrypts the element with the recipient's private key.
     *
     * @throws SAML2Exception if it cannot be decrypted or the result cannot be parsed
     */
    SAML2Attribute decrypt(PrivateKey privateKey) throws SAML2Exception;
}
