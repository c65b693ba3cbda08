package com.sap.security.saml2.lib.interfaces.assertions;

/**
 * A condition of an assertion that is not one of the standard conditions this library
 * understands.
 */
public interface SAML2NonStandardDefinedCondition
{
}
