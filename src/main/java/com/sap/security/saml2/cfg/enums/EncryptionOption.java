package com.sap.security.saml2.cfg.enums;

/**
 * Which elements of an authentication response are encrypted, or required to be.
 */
public enum EncryptionOption
{
    NONE, WHOLE_ASSERTION, SUBJECT_NAME_ID, ATTRIBUTES, SUBJECT_NAME_ID_AND_ATTRIBUTES
}
