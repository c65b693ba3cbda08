package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;

import java.util.List;

/**
 * A SAML 2.0 Response carrying assertions. The lists are empty, never null, when there are none.
 */
public interface SAML2Response extends SAML2ResponseBase
{
    List<SAML2Assertion> getAssertions();

    List<SAML2EncryptedAssertion> getEncryptedAssertions();
}
