package com.sap.security.saml2.lib.interfaces.assertions;

import java.util.List;

/**
 * An attribute statement of an assertion, with its plain and its encrypted attributes.
 */
public interface SAML2AttributeStatement
{
    List<SAML2Attribute> getAttributes();

    List<SAML2EncryptedAttribute> getEncryptedAttributes();
}
