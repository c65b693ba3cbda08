package com.sap.security.saml2.lib.common;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The XML helpers the SAML 2.0 messages share: parsing into a namespace-aware DOM with DOCTYPEs
 * refused, serializing, finding child elements and reading and writing xs:dateTime values in UTC.
 */
public final class SAML2XMLUtils
{
    /**
     * The namespace of SAML 2.0 assertions.
     */
    public static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

    /**
     * The namespace of SAML 2.0 protocol messages.
     */
    public static final String SAMLP_NS = "urn:oasis:names:tc:SAML:2.0:protocol";

    /**
     * The namespace of XML Signature.
     */
    public static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * The namespace of XML Encryption.
     */
    public static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";

    private SAML2XMLUtils()
    {
    }

    /**
     * Parses XML text into a namespace-aware DOM and returns its root element.
     *
     * @throws SAML2Exception if the text is not well-formed or carries a DOCTYPE
     */
    public static Element parse(String xml) throws SAML2Exception
    {
        if (xml == null) {
            throw new SAML2Exception("No XML to parse");
        }
        return parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Parses XML bytes into a namespace-aware DOM and returns its root element.
     *
     * @throws SAML2Exception if the bytes are not well-formed XML or carry a DOCTYPE
     */
    public static Element parse(byte[] xml) throws SAML2Exception
    {
        return parse(new InputSource(new ByteArrayInputStream(xml)));
    }

    private static Element parse(InputSource xml) throws SAML2Exception
    {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setExpandEntityReferences(false);
            return dbf.newDocumentBuilder().parse(xml).getDocumentElement();
        } catch (Exception e) {
            throw new SAML2Exception("Cannot parse XML: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the node as XML text without an XML declaration.
     */
    public static String toXML(Node node)
    {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot serialize XML", e);
        }
    }

    /**
     * Returns true if the element has the namespace and local name.
     */
    public static boolean isElement(Node node, String namespace, String localName)
    {
        return node != null && node.getNodeType() == Node.ELEMENT_NODE && namespace.equals(node.getNamespaceURI())
                && localName.equals(node.getLocalName());
    }

    /**
     * Returns the child elements of the parent with the namespace and local name, in document
     * order.
     */
    public static List<Element> getChildren(Element parent, String namespace, String localName)
    {
        List<Element> result = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (isElement(child, namespace, localName)) {
                result.add((Element) child);
            }
        }
        return result;
    }

    /**
     * Returns the first child element with the namespace and local name, or null if there is none
     * or the parent is null.
     */
    public static Element getChild(Element parent, String namespace, String localName)
    {
        if (parent == null) {
            return null;
        }
        List<Element> children = getChildren(parent, namespace, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * Returns the value of an unqualified attribute, or null if it is absent.
     */
    public static String getAttribute(Element element, String name)
    {
        return element != null && element.hasAttributeNS(null, name) ? element.getAttributeNS(null, name) : null;
    }

    /**
     * Parses an xs:dateTime value, or returns null if it is null.
     *
     * @throws IllegalArgumentException if it is not an xs:dateTime
     */
    public static Date parseDateTime(String value)
    {
        return value == null ? null : DatatypeConverter.parseDateTime(value).getTime();
    }

    /**
     * Writes the time as an xs:dateTime in UTC.
     */
    public static String formatDateTime(Date date)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return DatatypeConverter.printDateTime(calendar);
    }
}
