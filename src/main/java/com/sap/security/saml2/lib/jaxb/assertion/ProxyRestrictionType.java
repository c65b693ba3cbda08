/*
 * Adds Count to the audience list inherited from AudienceRestrictionType.
 */
package com.sap.security.saml2.lib.jaxb.assertion;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2ProxyRestriction;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The saml:ProxyRestriction condition: a count and audiences.
 */
public class ProxyRestrictionType extends AudienceRestrictionType implements SAML2ProxyRestriction
{
    /**
     * An Integer, so an absent Count stays null instead of becoming zero.
     */
    @XmlAttribute(name = "Count")
    private Integer count;

    public Integer getCount()
    {
        return count;
    }
}
