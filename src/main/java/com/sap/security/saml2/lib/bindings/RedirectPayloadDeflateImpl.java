/*
 * Parses an HTTP-Redirect query once, in the constructor. The message, RelayState, SigAlg and
 * Signature values are kept still URL-encoded; the message is then URL-decoded, Base64-decoded,
 * inflated and parsed into a protocol token. The raw values let getSignedContent rebuild exactly
 * the received text, while the getters decode on demand.
 */
package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.SAML2XMLUtils;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.protocols.SAML2ProtocolTokenBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * A SAML 2.0 message received by HTTP-Redirect, read from the query string as received: the
 * Base64-encoded, raw-DEFLATE-compressed SAMLRequest or SAMLResponse, with RelayState, SigAlg
 * and Signature.
 */
public class RedirectPayloadDeflateImpl implements RedirectPayloadDeflate
{
    /**
     * Holds the name under which the message arrived, SAMLRequest or SAMLResponse, which
     * getSignedContent puts first.
     */
    private String messageParameter;

    private String rawMessage;

    private String rawRelayState;

    private String rawSigAlg;

    private String rawSignature;

    private final SAML2ProtocolToken payload;

    /**
     * Reads the query string as received, still URL-encoded.
     *
     * @throws SAML2Exception if it holds no SAMLRequest or SAMLResponse, or the message cannot be
     *             decoded, inflated or parsed
     */
    public RedirectPayloadDeflateImpl(String rawQuery) throws SAML2Exception
    {
        // A null query becomes an empty one, which then ends in the missing-message exception.
        for (String parameter : (rawQuery == null ? "" : rawQuery).split("&")) {
            int equals = parameter.indexOf('=');
            // A parameter without '=' is read as a name with an empty value.
            String name = equals < 0 ? parameter : parameter.substring(0, equals);
            String value = equals < 0 ? "" : parameter.substring(equals + 1);
            // A later occurrence overwrites an earlier one, so with both SAMLRequest and
            // SAMLResponse present the last one wins.
            if ("SAMLRequest".equals(name) || "SAMLResponse".equals(name)) {
                messageParameter = name;
                rawMessage = value;
            } else if ("RelayState".equals(name)) {
                rawRelayState = value;
            } else if ("SigAlg".equals(name)) {
                rawSigAlg = value;
            } else if ("Signature".equals(name)) {
                rawSignature = value;
            }
        }
        if (rawMessage == null) {
            throw new SAML2Exception("The query holds neither SAMLRequest nor SAMLResponse");
        }
        // A null result from Base64 decoding means the text is not Base64.
        byte[] deflated = SAML2Utils.decodeBase64(decode(rawMessage));
        if (deflated == null) {
            throw new SAML2Exception(messageParameter + " is not Base64");
        }
        byte[] xml;
        try {
            // Inflater(true) reads raw DEFLATE data without a zlib header or checksum, the form
            // this binding carries.
            xml = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true)).readAllBytes();
        } catch (IOException e) {
            throw new SAML2Exception("Cannot inflate " + messageParameter + ": " + e.getMessage(), e);
        }
        payload = SAML2ProtocolFactory.getInstance().createProtocolToken(SAML2XMLUtils.parse(xml));
        // The token is marked as signed on binding level when both SigAlg and Signature were
        // given.
        if (payload instanceof SAML2ProtocolTokenBase) {
            ((SAML2ProtocolTokenBase) payload).setSignedOnBindingLevel(isSigned());
        }
    }

    private static String decode(String raw)
    {
        return raw == null ? null : URLDecoder.decode(raw, StandardCharsets.UTF_8);
    }

    public Object getSAMLPayload()
    {
        return payload;
    }

    public boolean isSigned()
    {
        // Only the presence of both parameters is checked; it says nothing about whether the
        // signature verifies.
        return rawSigAlg != null && rawSignature != null;
    }

    public String getSigAlg()
    {
        return decode(rawSigAlg);
    }

    public byte[] getSignature()
    {
        return SAML2Utils.decodeBase64(decode(rawSignature));
    }

    /**
     * Returns "SAMLRequest=...&amp;RelayState=...&amp;SigAlg=..." (or SAMLResponse) with the
     * values as received, the content the HTTP-Redirect binding signs.
     */
    public String getSignedContent()
    {
        // The order is always message, RelayState, SigAlg, whatever order the query used, and
        // Signature is left out.
        StringBuilder content = new StringBuilder(messageParameter).append('=').append(rawMessage);
        if (rawRelayState != null) {
            content.append("&RelayState=").append(rawRelayState);
        }
        if (rawSigAlg != null) {
            content.append("&SigAlg=").append(rawSigAlg);
        }
        return content.toString();
    }
}
