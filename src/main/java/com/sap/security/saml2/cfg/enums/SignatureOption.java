package com.sap.security.saml2.cfg.enums;

/**
 * When a message is signed, or required to be signed: always, only on the front channel (the
 * browser bindings), or never.
 */
public enum SignatureOption
{
    ALWAYS, FRONT_CHANNEL_ONLY, NEVER
}
