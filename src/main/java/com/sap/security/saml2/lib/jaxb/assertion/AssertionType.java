/*
 * Holds the fields JAXB fills from a saml:Assertion element and hands them out through plain
 * getters, with no checks or conversion. The package sets field access, so binding goes through
 * the annotated fields and not through the getters. Issuer, Subject and Conditions stay null when
 * their elements are absent.
 */
package com.sap.security.saml2.lib.jaxb.assertion;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The saml:Assertion element: ID, version, issuer, subject, conditions and statements.
 */
public class AssertionType
{
    @XmlAttribute(name = "ID")
    private String id;

    @XmlAttribute(name = "Version")
    private String version;

    @XmlElement(name = "Issuer")
    private NameIDType issuer;

    @XmlElement(name = "Subject")
    private SubjectType subject;

    @XmlElement(name = "Conditions")
    private ConditionsType conditions;

    /**
     * Starts empty, so an assertion with no AuthnStatement yields an empty list, not null. The
     * getter hands out this list itself, not a copy, so changes made by callers show here.
     */
    @XmlElement(name = "AuthnStatement")
    private List<AuthnStatementType> authnStatements = new ArrayList<AuthnStatementType>();

    @XmlElement(name = "AttributeStatement")
    private List<AttributeStatementType> attributeStatements = new ArrayList<AttributeStatementType>();

    public String getID()
    {
        return id;
    }

    public String getVersion()
    {
        return version;
    }

    public NameIDType getIssuer()
    {
        return issuer;
    }

    /**
     * Returns the Subject, or null if it is absent.
     */
    public SubjectType getSubject()
    {
        return subject;
    }

    /**
     * Returns the Conditions, or null if they are absent.
     */
    public ConditionsType getConditions()
    {
        return conditions;
    }

    public List<AuthnStatementType> getAuthnStatements()
    {
        return authnStatements;
    }

    public List<AttributeStatementType> getAttributeStatements()
    {
        return attributeStatements;
    }
}
