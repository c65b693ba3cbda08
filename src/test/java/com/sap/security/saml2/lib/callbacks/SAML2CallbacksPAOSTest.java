/*
 * Exercises the PAOS callbacks against an InMemoryHttpCallbackHandler that holds one request and
 * records one response. The getter callbacks start empty and hold the request's headers and body
 * only after their handle method has run on the handler. The setter callback writes a whole PAOS
 * response into the handler in one handle call: status, headers and body.
 */
package com.sap.security.saml2.lib.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sap.engine.lib.security.http.InMemoryHttpCallbackHandler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SAML2CallbacksPAOSTest
{
    @Test
    public void headerAndBodyGettersReadTheRequestOnceHandled() throws Exception
    {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "text/html; application/vnd.paos+xml");
        headers.put("PAOS", "ver=\"urn:liberty:paos:2003-08\"");
        headers.put("Content-Type", "application/vnd.paos+xml");
        InMemoryHttpCallbackHandler handler = new InMemoryHttpCallbackHandler("POST", "https://sp.example.com/ecp",
                headers, "<soap/>".getBytes(StandardCharsets.UTF_8));

        SAML2GetterCallbacksPAOSHeaders headerCallbacks = new SAML2GetterCallbacksPAOSHeaders();
        SAML2GetterCallbacksPAOSMessage bodyCallbacks = new SAML2GetterCallbacksPAOSMessage();
        // Before handle runs nothing has been read, so both getters answer null.
        assertNull(headerCallbacks.getAcceptHeaderValue());
        assertNull(bodyCallbacks.getBodyInputStream());

        headerCallbacks.handle(handler);
        bodyCallbacks.handle(handler);

        assertEquals("text/html; application/vnd.paos+xml", headerCallbacks.getAcceptHeaderValue());
        assertEquals("ver=\"urn:liberty:paos:2003-08\"", headerCallbacks.getPAOSHeaderValue());
        assertEquals("application/vnd.paos+xml", headerCallbacks.getContentTypeHeaderValue());
        InputStream body = bodyCallbacks.getBodyInputStream();
        assertEquals("<soap/>", new String(body.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void setterCallbacksWriteThePAOSResponse() throws Exception
    {
        InMemoryHttpCallbackHandler handler = new InMemoryHttpCallbackHandler("GET", "https://sp.example.com/ecp",
                null, null);

        // The body holds a non-ASCII character so that the length check below tells bytes from
        // characters.
        new SAML2SetterCallbacksPAOSMessage("<Envelope>Z\u00fcrich</Envelope>").handle(handler);

        assertEquals("200", handler.getResponseStatus());
        assertEquals("application/vnd.paos+xml", handler.getResponseHeader("Content-Type"));
        assertEquals("no-cache, no-store, must-revalidate, private", handler.getResponseHeader("Cache-Control"));
        assertEquals("no-cache", handler.getResponseHeader("Pragma"));
        // Content-Length counts UTF-8 bytes. "<Envelope>" is 10 bytes, "Zürich" is 7 because ü
        // takes two, and "</Envelope>" is 11, giving 28. The string itself has only 27 characters.
        assertEquals("28", handler.getResponseHeader("Content-Length"));
        assertEquals("<Envelope>Z\u00fcrich</Envelope>", handler.getResponseBody());
    }
}
