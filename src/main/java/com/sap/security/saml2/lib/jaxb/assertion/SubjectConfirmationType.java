/*
 * Binds a saml:SubjectConfirmation: its Method URI and optional SubjectConfirmationData, each null
 * when absent.
 */
package com.sap.security.saml2.lib.jaxb.assertion;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmationData;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The saml:SubjectConfirmation element.
 */
public class SubjectConfirmationType implements SAML2SubjectConfirmation
{
    @XmlAttribute(name = "Method")
    private String method;

    @XmlElement(name = "SubjectConfirmationData")
    private SubjectConfirmationDataType subjectConfirmationData;

    public String getMethod()
    {
        return method;
    }

    /**
     * Returns the field as the SAML2SubjectConfirmationData interface, so callers see no JAXB
     * type; null when the element is absent.
     */
    public SAML2SubjectConfirmationData getSubjectConfirmationData()
    {
        return subjectConfirmationData;
    }
}
