package com.sap.security.saml2.lib.interfaces.assertions;

import java.util.Date;

/**
 * The data of a subject confirmation. Each getter returns null for an absent attribute.
 */
public interface SAML2SubjectConfirmationData
{
    String getInResponseTo();

    String getRecipient();

    Date getNotBefore();

    Date getNotOnOrAfter();
}
