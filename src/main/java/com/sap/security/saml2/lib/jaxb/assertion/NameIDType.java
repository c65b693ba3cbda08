/*
 * Binds a saml:NameID or saml:Issuer: the element's text becomes the name and its attributes the
 * format and qualifiers, each null when absent. JAXB fills it through the no-argument constructor;
 * the one-argument constructor builds a name with no format or qualifiers.
 */
package com.sap.security.saml2.lib.jaxb.assertion;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * A saml:NameID or saml:Issuer: a name with its format and qualifiers.
 */
public class NameIDType implements SAML2NameID
{
    /**
     * Holds the element's text content, which getName returns.
     */
    @XmlValue
    private String value;

    @XmlAttribute(name = "Format")
    private String format;

    @XmlAttribute(name = "NameQualifier")
    private String nameQualifier;

    @XmlAttribute(name = "SPNameQualifier")
    private String spNameQualifier;

    @XmlAttribute(name = "SPProvidedID")
    private String spProvidedID;

    /**
     * Used by JAXB.
     */
    public NameIDType()
    {
    }

    /**
     * Creates a NameID with the name only.
     */
    public NameIDType(String value)
    {
        this.value = value;
    }

    public String getName()
    {
        return value;
    }

    public String getFormat()
    {
        return format;
    }

    public String getNameQualifier()
    {
        return nameQualifier;
    }

    public String getSPNameQualifier()
    {
        return spNameQualifier;
    }

    public String getSPProvidedID()
    {
        return spProvidedID;
    }

    public String toString()
    {
        // Prints "null" for a missing part, e.g. "user1 (Format: null, SPNameQualifier: null)".
        return value + " (Format: " + format + ", SPNameQualifier: " + spNameQualifier + ")";
    }
}
