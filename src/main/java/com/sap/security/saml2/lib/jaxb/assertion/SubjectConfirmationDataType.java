/*
 * Binds the time window, recipient and request ID of a saml:SubjectConfirmationData, each null
 * when its attribute is absent; it only holds them, and no check of time or recipient happens
 * here.
 */
package com.sap.security.saml2.lib.jaxb.assertion;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmationData;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The saml:SubjectConfirmationData element.
 */
public class SubjectConfirmationDataType implements SAML2SubjectConfirmationData
{
    /**
     * JAXB reads NotBefore and NotOnOrAfter as xs:dateTime into Date.
     */
    @XmlAttribute(name = "NotBefore")
    private Date notBefore;

    @XmlAttribute(name = "NotOnOrAfter")
    private Date notOnOrAfter;

    @XmlAttribute(name = "Recipient")
    private String recipient;

    @XmlAttribute(name = "InResponseTo")
    private String inResponseTo;

    public Date getNotBefore()
    {
        return notBefore;
    }

    public Date getNotOnOrAfter()
    {
        return notOnOrAfter;
    }

    public String getRecipient()
    {
        return recipient;
    }

    public String getInResponseTo()
    {
        return inResponseTo;
    }
}
