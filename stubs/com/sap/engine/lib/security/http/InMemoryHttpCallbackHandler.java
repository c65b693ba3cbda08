/*
 * Stand-in for the application server's side of the HTTP callbacks: a CallbackHandler over an
 * in-memory HTTP request and response, so that the project's callbacks and login module run
 * without the server.
 */
package com.sap.engine.lib.security.http;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers HttpGetterCallbacks from a request and records HttpSetterCallbacks in a response. The
 * request's parameters are those of its query and, for a form post, of its body.
 */
public class InMemoryHttpCallbackHandler implements CallbackHandler
{
    private final String method;

    private final String url;

    private final String query;

    private final Map<String, String> requestHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    private final byte[] requestBody;

    private final Map<String, String> parameters = new HashMap<String, String>();

    private String responseStatus;

    private final Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    private Object responseBody;

    /**
     * @param method the HTTP method, such as GET or POST
     * @param fullUrl the request URL with its query, if any
     * @param headers the request headers; may be null
     * @param body the request body; may be null
     */
    public InMemoryHttpCallbackHandler(String method, String fullUrl, Map<String, String> headers, byte[] body)
    {
        this.method = method;
        int queryStart = fullUrl.indexOf('?');
        this.url = queryStart < 0 ? fullUrl : fullUrl.substring(0, queryStart);
        this.query = queryStart < 0 ? null : fullUrl.substring(queryStart + 1);
        if (headers != null) {
            requestHeaders.putAll(headers);
        }
        this.requestBody = body == null ? new byte[0] : body;
        addParameters(query);
        String contentType = requestHeaders.get("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            addParameters(new String(requestBody, StandardCharsets.UTF_8));
        }
    }

    private void addParameters(String form)
    {
        if (form == null || form.length() == 0) {
            return;
        }
        try {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                parameters.put(name, value);
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException
    {
        for (Callback callback : callbacks) {
            if (callback instanceof HttpGetterCallback) {
                HttpGetterCallback getter = (HttpGetterCallback) callback;
                getter.setValue(requestPart(getter));
            } else if (callback instanceof HttpSetterCallback) {
                HttpSetterCallback setter = (HttpSetterCallback) callback;
                switch (setter.getType()) {
                case 1:
                    responseHeaders.put(setter.getName(), String.valueOf(setter.getValue()));
                    break;
                case 8:
                    responseStatus = String.valueOf(setter.getValue());
                    break;
                case 9:
                    responseBody = setter.getValue();
                    break;
                default:
                    throw new UnsupportedCallbackException(callback, "Unknown setter type " + setter.getType());
                }
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    private Object requestPart(HttpGetterCallback getter) throws UnsupportedCallbackException
    {
        switch (getter.getType()) {
        case 1:
            return requestHeaders.get(getter.getName());
        case 2:
            return parameters.get(getter.getName());
        case 3:
            return method;
        case 4:
            return url;
        case 5:
            return query;
        case 9:
            return new ByteArrayInputStream(requestBody);
        default:
            throw new UnsupportedCallbackException(getter, "Unknown getter type " + getter.getType());
        }
    }

    /**
     * Returns the response status set by the callbacks, or null.
     */
    public String getResponseStatus()
    {
        return responseStatus;
    }

    /**
     * Returns the response header set by the callbacks, or null.
     */
    public String getResponseHeader(String name)
    {
        return responseHeaders.get(name);
    }

    /**
     * Returns the response body set by the callbacks, or null.
     */
    public Object getResponseBody()
    {
        return responseBody;
    }
}
