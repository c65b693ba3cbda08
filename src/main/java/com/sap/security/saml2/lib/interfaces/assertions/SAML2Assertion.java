package com.sap.security.saml2.lib.interfaces.assertions;

import java.util.Date;
import java.util.List;

/**
 * A SAML 2.0 assertion. The list getters return empty lists, never null, for elements that are
 * absent.
 */
public interface SAML2Assertion
{
    String getID();

    String getVersion();

    SAML2NameID getIssuer();

    /**
     * Returns true if the assertion carries an XML signature of its own.
     */
    boolean isSigned();

    /**
     * Returns the assertion as XML.
     */
    String getXMLRepresentation();

    /**
     * Returns the plain NameID of the subject, or null if it is absent or encrypted.
     */
    SAML2NameID getSubjectNameID();

    /**
     * Returns the encrypted NameID of the subject, or null if it is absent or plain.
     */
    SAML2EncryptedNameID getEncryptedSubjectNameID();

    List<SAML2SubjectConfirmation> getSubjectConfirmations();

    Date getConditionsNotBefore();

    Date getConditionsNotOnOrAfter();

    /**
     * Returns the audiences of all AudienceRestriction conditions.
     */
    List<String> getConditionsAudienceRestriction();

    /**
     * Returns the ProxyRestriction condition, or null if it is absent.
     */
    SAML2ProxyRestriction getConditionsProxyRestriction();

    /**
     * Returns the conditions other than AudienceRestriction, OneTimeUse and ProxyRestriction.
     */
    List<SAML2NonStandardDefinedCondition> getConditionsNonStandardDefined();

    List<SAML2AuthnStatement> getAuthnStatement();

    List<SAML2AttributeStatement> getAttributeStatements();
}
