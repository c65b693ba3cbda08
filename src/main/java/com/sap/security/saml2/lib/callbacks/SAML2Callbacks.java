package com.sap.security.saml2.lib.callbacks;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A set of HTTP callbacks that the host's CallbackHandler answers. The subclasses read the answers
 * once the callbacks have been handled.
 */
public class SAML2Callbacks
{
    private Callback[] callbacks;

    private boolean handled;

    protected void setCallbacks(Callback[] callbacks)
    {
        this.callbacks = callbacks;
    }

    /**
     * Returns the callbacks, in the order the subclass added them.
     */
    public Callback[] getCallbacks()
    {
        return callbacks;
    }

    /**
     * Lets the host's handler answer the callbacks.
     */
    public void handle(CallbackHandler handler) throws IOException, UnsupportedCallbackException
    {
        handler.handle(callbacks);
        handled = true;
    }

    /**
     * Returns true once the callbacks have been handled.
     */
    public boolean isHandled()
    {
        return handled;
    }
}
