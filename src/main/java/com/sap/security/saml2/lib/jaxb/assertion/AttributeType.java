package com.sap.security.saml2.lib.jaxb.assertion;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.w3c.dom.Element;

/**
 * The saml:Attribute element: its name and values. A value typed by xsi:type comes as its Java
 * type, an untyped one as DOM; both are read as text.
 */
public class AttributeType implements SAML2Attribute
{
    @XmlAttribute(name = "Name")
    private String name;

    @XmlElement(name = "AttributeValue")
    private List<Object> values = new ArrayList<Object>();

    public String getName()
    {
        return name;
    }

    public List<String> getValues()
    {
        List<String> result = new ArrayList<String>();
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            result.add(value instanceof Element ? ((Element) value).getTextContent() : String.valueOf(value));
        }
        return result;
    }
}
