package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.util.List;

/**
 * A SAML 2.0 LogoutRequest.
 */
public interface SAML2LogoutRequest extends SAML2RequestBase
{
    /**
     * Checks that the XML is a well-formed LogoutRequest.
     *
     * @throws SAML2Exception if it is not
     */
    void parse() throws SAML2Exception;

    /**
     * Returns true if the message came by HTTP-Redirect with a signature in the query.
     */
    boolean isSignedOnBindingLevel();

    /**
     * Returns the session indexes, an empty list if there are none.
     */
    List<String> getSessionIndex();

    /**
     * Returns the plain NameID, or null if it is absent or encrypted.
     */
    SAML2NameID getNameID();

    /**
     * Returns the encrypted NameID, or null if it is absent or plain.
     */
    SAML2EncryptedNameID getEncryptedNameID();
}
