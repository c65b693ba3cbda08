package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.jaxb.assertion.AssertionType;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Element;

/**
 * Reads the JAXB objects of assertion content from DOM.
 */
public final class SAML2JAXBUtils
{
    private static JAXBContext context;

    private SAML2JAXBUtils()
    {
    }

    /**
     * Reads a saml:Assertion element.
     *
     * @throws SAML2Exception if the element is not an assertion or cannot be read
     */
    public static JAXBElement<AssertionType> unmarshalAssertionTokenFromDOM(Element element) throws SAML2Exception
    {
        if (!SAML2XMLUtils.isElement(element, SAML2XMLUtils.SAML_NS, "Assertion")) {
            throw new SAML2Exception("Not a SAML 2.0 assertion: " + (element == null ? null : element.getTagName()));
        }
        return unmarshalElement(element, AssertionType.class);
    }

    /**
     * Reads an element of assertion content, such as a NameID or an Attribute, as the given JAXB
     * type.
     *
     * @throws SAML2Exception if it cannot be read
     */
    public static <T> T unmarshal(Element element, Class<T> type) throws SAML2Exception
    {
        return unmarshalElement(element, type).getValue();
    }

    private static <T> JAXBElement<T> unmarshalElement(Element element, Class<T> type) throws SAML2Exception
    {
        try {
            return getContext().createUnmarshaller().unmarshal(element, type);
        } catch (JAXBException e) {
            throw new SAML2Exception("Cannot read " + element.getLocalName() + ": " + e.getMessage(), e);
        }
    }

    private static synchronized JAXBContext getContext() throws JAXBException
    {
        if (context == null) {
            context = JAXBContext.newInstance(AssertionType.class);
        }
        return context;
    }
}
