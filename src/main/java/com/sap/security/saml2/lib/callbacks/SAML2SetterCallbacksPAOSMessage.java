package com.sap.security.saml2.lib.callbacks;

import com.sap.engine.lib.security.http.HttpSetterCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;

public class SAML2SetterCallbacksPAOSMessage extends SAML2Callbacks
{

    /**
     * paosMessage must not be null, because its UTF-8 length is read to build Content-Length.
     */
    public SAML2SetterCallbacksPAOSMessage(String paosMessage)
    {
        List<Callback> callbacks = new ArrayList<Callback>();
        // The status entry sets no header name, only the value "200", unlike the header entries
        // below.
        HttpSetterCallback status = new HttpSetterCallback();

        status.setType((byte) 8);
        status.setValue("200");
        callbacks.add(status);

        HttpSetterCallback contentType = new HttpSetterCallback();

        contentType.setType((byte) 1);
        contentType.setName("Content-Type");
        contentType.setValue("application/vnd.paos+xml");
        callbacks.add(contentType);

        HttpSetterCallback cacheControl = new HttpSetterCallback();

        cacheControl.setType((byte) 1);
        cacheControl.setName("Cache-Control");
        cacheControl.setValue("no-cache, no-store, must-revalidate, private");
        callbacks.add(cacheControl);

        HttpSetterCallback pragma = new HttpSetterCallback();

        pragma.setType((byte) 1);
        pragma.setName("Pragma");
        pragma.setValue("no-cache");
        callbacks.add(pragma);

        HttpSetterCallback contentLength = new HttpSetterCallback();

        contentLength.setType((byte) 1);
        contentLength.setName("Content-Length");
        // The value is the byte count of the body, which is sent as UTF-8.
        contentLength.setValue(paosMessage.getBytes(StandardCharsets.UTF_8).length + "");
        // For example, a message made of the single character "é" has a length of 1 char but 2
        // UTF-8 bytes, so the header gets "2".
        callbacks.add(contentLength);

        HttpSetterCallback body = new HttpSetterCallback();

        // The body holds the same string that was measured above, so Content-Length matches what
        // is sent.
        body.setType((byte) 9);
        body.setValue(paosMessage);
        callbacks.add(body);

        setCallbacks(callbacks.toArray(new Callback[0]));
    }

}
