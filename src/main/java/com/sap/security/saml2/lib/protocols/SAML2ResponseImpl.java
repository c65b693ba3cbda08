/*
 * Reads a samlp:Response and all of its assertions as it is built: the base reads the Issuer, then
 * each plain Assertion is turned into a SAML2Assertion by the data factory and each
 * EncryptedAssertion is wrapped without decrypting it. Both lists are final and filled only in the
 * constructor; the getters return them directly.
 */
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.assertions.SAML2EncryptedAssertionImpl;
import com.sap.security.saml2.lib.common.SAML2DataFactoryJxb;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A samlp:Response with its plain and encrypted assertions.
 */
public class SAML2ResponseImpl extends SAML2ResponseBaseImpl implements SAML2Response
{
    private final List<SAML2Assertion> assertions = new ArrayList<SAML2Assertion>();

    private final List<SAML2EncryptedAssertion> encryptedAssertions = new ArrayList<SAML2EncryptedAssertion>();

    /**
     * Reads the response and its assertions from its root element.
     *
     * @throws SAML2Exception if an assertion or the Issuer cannot be read
     */
    public SAML2ResponseImpl(Element element) throws SAML2Exception
    {
        super(element);
        // One assertion that cannot be read makes the whole constructor throw, so no partly filled
        // response is returned.
        for (Element assertion : SAML2XMLUtils.getChildren(element, SAML2XMLUtils.SAML_NS, "Assertion")) {
            assertions.add(SAML2DataFactoryJxb.getInstance().createSAML2Assertion(assertion));
        }
        for (Element encrypted : SAML2XMLUtils.getChildren(element, SAML2XMLUtils.SAML_NS, "EncryptedAssertion")) {
            encryptedAssertions.add(new SAML2EncryptedAssertionImpl(encrypted));
        }
    }

    public List<SAML2Assertion> getAssertions()
    {
        return assertions;
    }

    public List<SAML2EncryptedAssertion> getEncryptedAssertions()
    {
        return encryptedAssertions;
    }
}
