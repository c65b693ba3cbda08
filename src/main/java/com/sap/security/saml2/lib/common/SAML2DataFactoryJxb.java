package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.assertions.SAML2AssertionJxbImpl;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;

import org.w3c.dom.Element;

/**
 * Creates assertions from XML through their JAXB objects.
 */
public final class SAML2DataFactoryJxb
{
    private static final SAML2DataFactoryJxb INSTANCE = new SAML2DataFactoryJxb();

    private SAML2DataFactoryJxb()
    {
    }

    public static SAML2DataFactoryJxb getInstance()
    {
        return INSTANCE;
    }

    /**
     * Parses a saml:Assertion.
     *
     * @throws SAML2Exception if the XML is not well-formed, carries a DOCTYPE or is not an
     *             assertion
     */
    public SAML2Assertion createSAML2Assertion(String xml) throws SAML2Exception
    {
        return createSAML2Assertion(SAML2XMLUtils.parse(xml));
    }

    /**
     * Reads a saml:Assertion element; the assertion keeps the element.
     *
     * @throws SAML2Exception if the element is not an assertion or cannot be read
     */
    public SAML2Assertion createSAML2Assertion(Element element) throws SAML2Exception
    {
        return new SAML2AssertionJxbImpl(SAML2JAXBUtils.unmarshalAssertionTokenFromDOM(element).getValue(), element);
    }
}
