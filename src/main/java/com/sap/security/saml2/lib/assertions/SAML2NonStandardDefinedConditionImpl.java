package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2NonStandardDefinedCondition;

import org.w3c.dom.Element;

/**
 * A condition of an assertion that is not a standard one, kept as its DOM element.
 */
public class SAML2NonStandardDefinedConditionImpl implements SAML2NonStandardDefinedCondition
{
    private final Element element;

    /**
     * Wraps the condition element.
     */
    public SAML2NonStandardDefinedConditionImpl(Element element)
    {
        this.element = element;
    }

    public String toString()
    {
        return "{" + element.getNamespaceURI() + "}" + element.getLocalName();
    }
}
