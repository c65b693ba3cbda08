package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SAML 2.0 SOAP binding over HTTP: one SAML message in the Body of a SOAP 1.1 envelope.
 */
public final class SOAPHTTPBinding
{
    /**
     * The namespace of SOAP 1.1 envelopes.
     */
    public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private SOAPHTTPBinding()
    {
    }

    /**
     * Posts the message in a SOAP 1.1 envelope and returns the response in the answer's body.
     *
     * @return the response, or null if the answer's Body is empty
     * @throws SAML2Exception if the answer's HTTP status is not 200, or it holds a SOAP Fault or a
     *             message that is not a SAML 2.0 response
     */
    public static SAML2ResponseBase sendSOAPRequest(HttpURLConnection connection, String samlMessage)
            throws IOException, SAML2Exception
    {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "http://www.oasis-open.org/committees/security");
        OutputStream out = connection.getOutputStream();
        try {
            out.write(createEnvelope(samlMessage).getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new SAML2Exception("The SOAP request to " + connection.getURL() + " was answered with HTTP status "
                    + connection.getResponseCode());
        }
        byte[] answer;
        InputStream in = connection.getInputStream();
        try {
            answer = in.readAllBytes();
        } finally {
            in.close();
        }
        Element message = getBodyMessage(answer);
        if (message == null) {
            return null;
        }
        SAML2ProtocolToken token = SAML2ProtocolFactory.getInstance().createProtocolToken(message);
        if (!(token instanceof SAML2ResponseBase)) {
            throw new SAML2Exception("The SOAP answer of " + connection.getURL() + " holds no SAML 2.0 response but "
                    + token);
        }
        return (SAML2ResponseBase) token;
    }

    /**
     * Returns a SOAP 1.1 envelope whose Body holds the message, which is XML without a
     * declaration.
     */
    public static String createEnvelope(String samlMessage)
    {
        return "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>" + samlMessage
                + "</soap:Body></soap:Envelope>";
    }

    /**
     * Parses a SOAP 1.1 envelope and returns the first element in its Body.
     *
     * @return the element, or null if the Body is empty
     * @throws SAML2Exception if it is not a SOAP 1.1 envelope with a Body, or the Body holds a
     *             SOAP Fault
     */
    public static Element getBodyMessage(byte[] envelope) throws SAML2Exception
    {
        Element root = SAML2XMLUtils.parse(envelope);
        Element body = SAML2XMLUtils.getChild(root, SOAP_NS, "Body");
        if (!SAML2XMLUtils.isElement(root, SOAP_NS, "Envelope") || body == null) {
            throw new SAML2Exception("Not a SOAP 1.1 envelope with a Body: {" + root.getNamespaceURI() + "}"
                    + root.getLocalName());
        }
        Element fault = SAML2XMLUtils.getChild(body, SOAP_NS, "Fault");
        if (fault != null) {
            throw new SAML2Exception("SOAP Fault: " + fault.getTextContent().trim());
        }
        for (Node child = body.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) child;
            }
        }
        return null;
    }
}
