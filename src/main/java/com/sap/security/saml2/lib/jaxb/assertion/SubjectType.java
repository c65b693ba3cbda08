package com.sap.security.saml2.lib.jaxb.assertion;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;

import org.w3c.dom.Element;

/**
 * The saml:Subject element. An EncryptedID (or other identifier) is kept as DOM for decryption.
 */
public class SubjectType
{
    @XmlElement(name = "NameID")
    private NameIDType nameID;

    @XmlAnyElement
    private Element otherID;

    @XmlElement(name = "SubjectConfirmation")
    private List<SubjectConfirmationType> subjectConfirmations = new ArrayList<SubjectConfirmationType>();

    /**
     * Returns the plain NameID, or null if it is absent.
     */
    public NameIDType getNameID()
    {
        return nameID;
    }

    /**
     * Returns the identifier element other than NameID, such as EncryptedID, or null.
     */
    public Element getOtherID()
    {
        return otherID;
    }

    public List<SubjectConfirmationType> getSubjectConfirmations()
    {
        return subjectConfirmations;
    }
}
