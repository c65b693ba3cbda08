/*
 * Asks the HTTP layer for the request body through one getter callback. After the callback has
 * been handled, getBodyInputStream returns the value it holds as an InputStream, and before that
 * it returns null.
 */
package com.sap.security.saml2.lib.callbacks;

import com.sap.engine.lib.security.http.HttpGetterCallback;

import java.io.InputStream;

import javax.security.auth.callback.Callback;

public class SAML2GetterCallbacksPAOSMessage extends SAML2Callbacks
{

    public SAML2GetterCallbacksPAOSMessage()
    {
        Callback[] callbacks = new Callback[1];
        HttpGetterCallback bodyGetter = new HttpGetterCallback();

        bodyGetter.setType((byte) 9);
        callbacks[0] = bodyGetter;
        setCallbacks(callbacks);
    }

    public InputStream getBodyInputStream()
    {
        InputStream bodyInput = null;

        if (isHandled())
        {
            // The only callback is at index 0, as set in the constructor.
            HttpGetterCallback bodyGetter = (HttpGetterCallback) getCallbacks()[0];

            bodyInput = (InputStream) bodyGetter.getValue();
        }

        return bodyInput;
    }

}
