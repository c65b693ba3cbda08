package com.sap.security.saml2.lib.interfaces.assertions;

/**
 * A subject confirmation: its method and its data.
 */
public interface SAML2SubjectConfirmation
{
    String getMethod();

    /**
     * Returns the SubjectConfirmationData, or null if it is absent.
     */
    SAML2SubjectConfirmationData getSubjectConfirmationData();
}
