package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;

import java.security.PublicKey;
import java.util.List;

/**
 * The settings of a trusted identity provider.
 */
public interface SAML2TrustedIdP extends SAML2TrustedProvider
{
    SAML2NameIdFormat getDefaultNameIdFormat();

    /**
     * Returns the persistent NameID format settings, or null if the format is not configured.
     */
    SAML2NameIdFormatPersistentTrustedIdP getNameIdFormatPersistent();

    /**
     * Returns the names of the authentication contexts requested from this IdP, or null.
     */
    List<String> getAuthenticationContextNames();

    ResponseRequirementType getResponseRequirementType();

    int getResponseRequirementAssertionConsumerIndex();

    String getResponseRequirementAssertionConsumerURL();

    SAML2Binding getResponseRequirementBinding();

    PublicKey getPublicKeyForEncryption() throws SAML2ConfigurationException;

    /**
     * Returns the single sign-on endpoints of the binding; all of them if it is null.
     */
    List<SAML2Endpoint> getSingleSignOnEndpoints(SAML2Binding binding);

    SAML2Endpoint getDefaultSingleSignOnEndpoint();

    /**
     * Returns the single logout endpoints of the binding; all of them if it is null.
     */
    List<SAML2Endpoint> getSingleLogoutEndpoints(SAML2Binding binding);

    SAML2Endpoint getDefaultSingleLogoutEndpoint();

    SignatureOption isToRequireSignedAuthnResponses();

    SignatureOption isToRequireSignedAssertions();

    SignatureOption isToRequireSignedSingleLogoutMessages();

    boolean isToRequireEncryptedSingleLogoutSubject();

    EncryptionOption getRequiredEncryptedAuthnResponseElements();
}
