package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The SAML 2.0 SOAP binding over HTTP.
 */
public final class SOAPHTTPBinding
{
    private SOAPHTTPBinding()
    {
    }

    /**
     * Posts the message in a SOAP 1.1 envelope and returns the response in the answer's body.
     */
    public static SAML2ResponseBase sendSOAPRequest(HttpURLConnection connection, String samlMessage)
            throws IOException, SAML2Exception
    {
        throw new UnsupportedOperationException("The SOAP binding is not written yet");
    }
}
