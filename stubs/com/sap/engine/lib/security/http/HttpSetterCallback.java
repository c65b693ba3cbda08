/*
 * Stand-in for the application server's HTTP callbacks (com.sap.engine.lib.security.http). The
 * host's CallbackHandler answers them; only the members the project calls are here.
 */
package com.sap.engine.lib.security.http;

import javax.security.auth.callback.Callback;

/**
 * Asks the host to set a part of the HTTP response. The type says which part: 1 a header (by
 * name), 8 the status code, 9 the body.
 */
public class HttpSetterCallback implements Callback
{
    private byte type;

    private String name;

    private Object value;

    public void setType(byte type)
    {
        this.type = type;
    }

    public byte getType()
    {
        return type;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }
}
