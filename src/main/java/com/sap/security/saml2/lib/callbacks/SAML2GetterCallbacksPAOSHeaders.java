/*
 * Asks the HTTP layer for three request headers, Accept, PAOS and Content-Type, through a single
 * callback set. The constructor adds one getter callback per header name to an ordered array.
 * After a handler has filled them in and isHandled() reports true, each accessor reads its value
 * back by its fixed position. Until then, each accessor returns null.
 */
package com.sap.security.saml2.lib.callbacks;

import com.sap.engine.lib.security.http.HttpGetterCallback;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;

public class SAML2GetterCallbacksPAOSHeaders extends SAML2Callbacks
{

    public SAML2GetterCallbacksPAOSHeaders()
    {
        List<Callback> callbacks = new ArrayList<Callback>();
        HttpGetterCallback acceptGetter = new HttpGetterCallback();

        acceptGetter.setType((byte) 1);
        acceptGetter.setName("Accept");
        callbacks.add(acceptGetter);

        HttpGetterCallback paosGetter = new HttpGetterCallback();

        paosGetter.setType((byte) 1);
        paosGetter.setName("PAOS");
        callbacks.add(paosGetter);

        HttpGetterCallback contentTypeGetter = new HttpGetterCallback();

        contentTypeGetter.setType((byte) 1);
        contentTypeGetter.setName("Content-Type");
        callbacks.add(contentTypeGetter);

        // The order in which callbacks are added fixes their array index: 0 is Accept, 1 is PAOS
        // and 2 is Content-Type. The accessors below depend on these positions.
        setCallbacks(callbacks.toArray(new Callback[0]));
    }

    public String getAcceptHeaderValue()
    {
        String acceptHeaderValue = null;

        // Returns null until the callbacks have been handled; after that, the value is whatever
        // the handler stored, cast to String.
        if (isHandled())
        {
            HttpGetterCallback acceptGetter = (HttpGetterCallback) getCallbacks()[0];

            acceptHeaderValue = (String) acceptGetter.getValue();
        }

        return acceptHeaderValue;
    }

    public String getPAOSHeaderValue()
    {
        String paosHeaderValue = null;

        if (isHandled()) {
            HttpGetterCallback paosGetter = (HttpGetterCallback) getCallbacks()[1];

            paosHeaderValue = (String) paosGetter.getValue();
        }

        return paosHeaderValue;
    }

    public String getContentTypeHeaderValue()
    {
        String contentTypeHeaderValue = null;

        if (isHandled()) {
            HttpGetterCallback contentTypeGetter = (HttpGetterCallback) getCallbacks()[2];

            contentTypeHeaderValue = (String) contentTypeGetter.getValue();
        }

        return contentTypeHeaderValue;
    }

}
