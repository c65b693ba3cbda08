package com.sap.security.saml2.lib.jaxb.assertion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.w3c.dom.Element;

/**
 * The saml:Conditions element. Conditions other than AudienceRestriction, OneTimeUse and
 * ProxyRestriction are kept as DOM.
 */
public class ConditionsType
{
    @XmlAttribute(name = "NotBefore")
    private Date notBefore;

    @XmlAttribute(name = "NotOnOrAfter")
    private Date notOnOrAfter;

    @XmlElement(name = "AudienceRestriction")
    private List<AudienceRestrictionType> audienceRestrictions = new ArrayList<AudienceRestrictionType>();

    @XmlElement(name = "OneTimeUse")
    private Object oneTimeUse;

    @XmlElement(name = "ProxyRestriction")
    private ProxyRestrictionType proxyRestriction;

    @XmlAnyElement
    private List<Element> otherConditions = new ArrayList<Element>();

    public Date getNotBefore()
    {
        return notBefore;
    }

    public Date getNotOnOrAfter()
    {
        return notOnOrAfter;
    }

    public List<AudienceRestrictionType> getAudienceRestrictions()
    {
        return audienceRestrictions;
    }

    /**
     * Returns the ProxyRestriction, or null if it is absent.
     */
    public ProxyRestrictionType getProxyRestriction()
    {
        return proxyRestriction;
    }

    /**
     * Returns the conditions that are not standard ones.
     */
    public List<Element> getOtherConditions()
    {
        return otherConditions;
    }
}
