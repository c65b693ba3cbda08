/*
 * Presents a SAML 2.0 assertion through SAML2Assertion by reading the fields of a JAXB
 * AssertionType. The DOM element it was read from backs the signature check and the XML text.
 * Getters that reach into the optional Subject or Conditions return null, or an empty list, when
 * that part is absent. The list getters build a new list on each call. Both objects are set once
 * in the constructor and never replaced.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NonStandardDefinedCondition;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2ProxyRestriction;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.jaxb.assertion.AssertionType;
import com.sap.security.saml2.lib.jaxb.assertion.AudienceRestrictionType;
import com.sap.security.saml2.lib.jaxb.assertion.ConditionsType;
import com.sap.security.saml2.lib.jaxb.assertion.SubjectType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A SAML 2.0 assertion read from its JAXB objects. It keeps its DOM element, which its signature
 * is checked on and its XML representation comes from.
 */
public class SAML2AssertionJxbImpl implements SAML2Assertion
{
    private final AssertionType assertion;

    private final Element element;

    /**
     * Creates the assertion from its JAXB objects and the DOM element they were read from.
     */
    public SAML2AssertionJxbImpl(AssertionType assertion, Element element)
    {
        this.assertion = assertion;
        this.element = element;
    }

    /**
     * Returns the DOM element of the assertion.
     */
    public Element getElement()
    {
        return element;
    }

    public String getID()
    {
        return assertion.getID();
    }

    public String getVersion()
    {
        return assertion.getVersion();
    }

    public SAML2NameID getIssuer()
    {
        return assertion.getIssuer();
    }

    public boolean isSigned()
    {
        // Only the presence of a ds:Signature child of the assertion element is checked; whether
        // that signature verifies is not tested here.
        return SAML2XMLUtils.getChild(element, SAML2XMLUtils.DS_NS, "Signature") != null;
    }

    public String getXMLRepresentation()
    {
        // The text is serialized from the kept DOM element, not rebuilt from the JAXB objects.
        return SAML2XMLUtils.toXML(element);
    }

    public SAML2NameID getSubjectNameID()
    {
        SubjectType subject = assertion.getSubject();
        return subject == null ? null : subject.getNameID();
    }

    public SAML2EncryptedNameID getEncryptedSubjectNameID()
    {
        SubjectType subject = assertion.getSubject();
        // An encrypted subject is taken from the subject's other ID. It yields null when there is
        // no Subject or that element is not a saml:EncryptedID, and otherwise a new wrapper on
        // each call.
        if (subject == null || !SAML2XMLUtils.isElement(subject.getOtherID(), SAML2XMLUtils.SAML_NS, "EncryptedID")) {
            return null;
        }
        return new SAML2EncryptedNameIDImpl(subject.getOtherID());
    }

    public List<SAML2SubjectConfirmation> getSubjectConfirmations()
    {
        SubjectType subject = assertion.getSubject();
        // The list is new on each call and empty without a Subject, so callers can change it
        // without touching the JAXB objects.
        List<SAML2SubjectConfirmation> result = new ArrayList<SAML2SubjectConfirmation>();
        if (subject != null) {
            result.addAll(subject.getSubjectConfirmations());
        }
        return result;
    }

    public Date getConditionsNotBefore()
    {
        // Both condition times are null when the assertion has no Conditions, so callers must
        // treat a missing bound as unbounded or reject it themselves.
        return assertion.getConditions() == null ? null : assertion.getConditions().getNotBefore();
    }

    public Date getConditionsNotOnOrAfter()
    {
        return assertion.getConditions() == null ? null : assertion.getConditions().getNotOnOrAfter();
    }

    public List<String> getConditionsAudienceRestriction()
    {
        // Audiences of every AudienceRestriction are flattened into one list in document order:
        // restrictions holding A, B and C give [A, B, C].
        List<String> result = new ArrayList<String>();
        if (assertion.getConditions() != null) {
            for (AudienceRestrictionType restriction : assertion.getConditions().getAudienceRestrictions()) {
                result.addAll(restriction.getAudience());
            }
        }
        return result;
    }

    public SAML2ProxyRestriction getConditionsProxyRestriction()
    {
        return assertion.getConditions() == null ? null : assertion.getConditions().getProxyRestriction();
    }

    public List<SAML2NonStandardDefinedCondition> getConditionsNonStandardDefined()
    {
        // Each condition that is not a standard one is wrapped as its DOM element; the list is
        // empty when there are no Conditions.
        List<SAML2NonStandardDefinedCondition> result = new ArrayList<SAML2NonStandardDefinedCondition>();
        ConditionsType conditions = assertion.getConditions();
        if (conditions != null) {
            for (Element condition : conditions.getOtherConditions()) {
                result.add(new SAML2NonStandardDefinedConditionImpl(condition));
            }
        }
        return result;
    }

    public List<SAML2AuthnStatement> getAuthnStatement()
    {
        // Both statement getters return a new ArrayList holding the same statement objects, so
        // adding or removing entries does not change the assertion.
        return new ArrayList<SAML2AuthnStatement>(assertion.getAuthnStatements());
    }

    public List<SAML2AttributeStatement> getAttributeStatements()
    {
        return new ArrayList<SAML2AttributeStatement>(assertion.getAttributeStatements());
    }
}
