/*
 * Gives the plain attributes of a saml:AttributeStatement through SAML2Attribute and wraps its
 * encrypted ones without decrypting them. JAXB puts each Attribute child into one list and every
 * other child element into a DOM list, which getEncryptedAttributes filters by namespace and local
 * name.
 */
package com.sap.security.saml2.lib.jaxb.assertion;

import com.sap.security.saml2.lib.assertions.SAML2EncryptedAttributeImpl;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;

import org.w3c.dom.Element;

/**
 * The saml:AttributeStatement element. Encrypted attributes are kept as DOM for decryption.
 */
public class AttributeStatementType implements SAML2AttributeStatement
{
    @XmlElement(name = "Attribute")
    private List<AttributeType> attributes = new ArrayList<AttributeType>();

    /**
     * Catches any child element not bound above, so it may hold elements other than
     * EncryptedAttribute.
     */
    @XmlAnyElement
    private List<Element> encryptedAttributes = new ArrayList<Element>();

    public List<SAML2Attribute> getAttributes()
    {
        // Copies into a new list so it can be typed as SAML2Attribute; changes to the result do
        // not reach the statement.
        return new ArrayList<SAML2Attribute>(attributes);
    }

    public List<SAML2EncryptedAttribute> getEncryptedAttributes()
    {
        List<SAML2EncryptedAttribute> result = new ArrayList<SAML2EncryptedAttribute>();
        for (Element element : encryptedAttributes) {
            // Unknown elements are skipped, not wrapped.
            if (SAML2XMLUtils.isElement(element, SAML2XMLUtils.SAML_NS, "EncryptedAttribute")) {
                result.add(new SAML2EncryptedAttributeImpl(element));
            }
        }
        return result;
    }
}
