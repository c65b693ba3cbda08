/*
 * Collects pending changes to one trusted SAML2 service provider and writes them out in a single
 * writeProvider call. Plain properties go straight to the base class through setProperty, while
 * endpoints and name-ID formats are held in fields until the write. writeProvider refuses a
 * duplicate name for a new provider, checks the endpoints, writes the base properties, replaces
 * the stored endpoints and writes each name-ID format that was set. It then either registers a new
 * read-side provider with the parent config or refreshes the originator, logging a change entry
 * either way. The constructor used fixes which of the two modes applies.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2EndpointSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatKerberosTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatTransientTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatX509TrustedSPSetter;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatEmailImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatEmailTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatKerberosTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatPersistentTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatTransientTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatUnspecifiedImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatUnspecifiedTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatWindowsImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatWindowsTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatX509TrustedSPImpl;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgConstants;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.util.Collection;

public class SAML2ModifiableTrustedSPImpl extends SAML2ModifiableProviderBase implements SAML2ModifiableTrustedSP {
    private static final Location LOCATION = Location
            .getLocation(SAML2ModifiableTrustedSPImpl.class);

    /**
     * Null means the stored endpoints are left untouched by writeProvider. Any non-null
     * collection, even an empty one, replaces all stored endpoints.
     */
    private Collection<SAML2EndpointSetter> endpoints;
    /**
     * Each name-ID format field stays null until its setter is called, and null fields are skipped
     * by writeProvider. The setters cast to these Impl types, so a setter argument of another
     * implementation fails with ClassCastException.
     */
    private SAML2NameIdFormatEmailImpl nameIdFormatEmail;
    private SAML2NameIdFormatEmailTrustedSPImpl nameIdFormatEmailTrustedSP;
    private SAML2NameIdFormatUnspecifiedImpl nameIdFormatUnspecified;
    private SAML2NameIdFormatUnspecifiedTrustedSPImpl nameIdFormatUnspecifiedTrustedSP;
    private SAML2NameIdFormatTransientTrustedSPImpl nameIdFormatTransientTrustedSP;
    private SAML2NameIdFormatPersistentTrustedSPImpl nameIdFormatPersistentTrustedSP;
    private SAML2NameIdFormatKerberosTrustedSPImpl nameIdFormatKerberosTrustedSP;
    private SAML2NameIdFormatX509TrustedSPImpl nameIdFormatX509TrustedSP;
    private SAML2NameIdFormatWindowsImpl nameIdFormatWindows;
    private SAML2NameIdFormatWindowsTrustedSPImpl nameIdFormatWindowsTrustedSP;

    /**
     * True only when built with the parent constructor, that is when creating a provider. False
     * when editing the originator.
     */
    private boolean newTrustedSPCreation;

    /**
     * Set only by the new-provider constructor and null in edit mode. It is read only in the
     * new-provider branches of writeProvider.
     */
    private SAML2TrustedSPsConfigImpl parent;
    /**
     * Set only by the edit constructor and null when creating a provider. In edit mode it supplies
     * the old text for the change log.
     */
    private SAML2TrustedSPImpl originator;

    /**
     * Starts a new provider under the given trusted SP configuration. No name is known yet, so
     * setName must be called before writeProvider, which checks that name against the parent.
     */
    public SAML2ModifiableTrustedSPImpl(SAML2TrustedSPsConfigImpl parent) {
        super(parent, "trusted_sp");
        newTrustedSPCreation = true;
        this.parent = parent;
    }

    /**
     * Starts an edit of an existing provider by reusing its configuration path. The originator is
     * handed to the base class as well.
     */
    public SAML2ModifiableTrustedSPImpl(SAML2TrustedSPImpl originator)
            throws SAML2ConfigurationException {
        super(originator.getCfgPath(), "trusted_sp", originator);
        this.originator = originator;
    }

    /**
     * The order of steps matters: the duplicate check and endpoint check come before any write,
     * and the result object is built only after everything is stored. In edit mode it returns the
     * refreshed originator; in create mode it returns a new object registered with the parent.
     */
    @Override
    public SAML2TrustedSPImpl writeProvider() throws SAML2ConfigurationException {
        // Captured before anything is written, so the change log can show the state before this
        // edit. It stays null when creating a provider.
        String changeLogOldValue = null;
        if (newTrustedSPCreation) {
            String providerName = getProviderName();

            // Looks up the chosen name in the parent configuration. If a provider already has it,
            // the call logs the existing details and throws before anything is written.
            SAML2TrustedSP existingTrustedSP = parent.getTrustedSP(providerName);
            if (existingTrustedSP != null) {
                LOCATION.errorT(
                        "Trusted service provider with name: {0} already exists. \nDetails of the existing provider: {1}", //$NON-NLS-1$
                        new Object[] { providerName, existingTrustedSP });

                throw new SAML2ConfigurationException("Trusted Service Provider with name: "
                        + providerName + " already exists");
            }
        } else
            changeLogOldValue = originator.toString();

        // Runs before super.writeProvider(), so this check takes place ahead of every write in
        // this method.
        checkEndpoints(endpoints);

        // Writes the properties collected through setProperty and the provider name.
        super.writeProvider();

        try {
            if (endpoints != null) {
                // The whole endpoints subconfiguration is deleted first, so endpoints left out of
                // the new collection disappear. For example, two stored endpoints and a collection
                // of one leaves exactly one. Null entries in the collection are skipped.
                deleteSubConfiguration("endpoints");
                for (SAML2EndpointSetter endpointSetter : endpoints) {
                    if (endpointSetter != null) {
                        // Endpoint setters must be SAML2EndpointImpl instances; any other
                        // implementation fails this cast.
                        SAML2EndpointImpl endpoint = (SAML2EndpointImpl) endpointSetter;
                        endpoint.createAndWriteConfiguration(this, "endpoints");
                    }
                }
            }
        } catch (CfgStorageException e) {
            // Properties already written by super.writeProvider() are not undone here. The storage
            // error is wrapped as a configuration error.
            throw new SAML2ConfigurationException("Could not write endpoints", e);
        }

        try {
            // Unlike endpoints, nothing is deleted before these writes, so this method only writes
            // formats whose setter was called. Each writes itself under this provider's
            // configuration.
            if (nameIdFormatEmail != null) {
                nameIdFormatEmail.createAndWriteConfiguration(this);
            }
            if (nameIdFormatEmailTrustedSP != null) {
                nameIdFormatEmailTrustedSP.createAndWriteConfiguration(this);
            }
            if (nameIdFormatKerberosTrustedSP != null) {
                nameIdFormatKerberosTrustedSP.createAndWriteConfiguration(this);
            }
            if (nameIdFormatPersistentTrustedSP != null) {
                nameIdFormatPersistentTrustedSP.createAndWriteConfiguration(this);
            }
            if (nameIdFormatTransientTrustedSP != null) {
                nameIdFormatTransientTrustedSP.createAndWriteConfiguration(this);
            }
            if (nameIdFormatUnspecified != null) {
                nameIdFormatUnspecified.createAndWriteConfiguration(this);
            }
            if (nameIdFormatUnspecifiedTrustedSP != null) {
                nameIdFormatUnspecifiedTrustedSP.createAndWriteConfiguration(this);
            }
            if (nameIdFormatWindows != null) {
                nameIdFormatWindows.createAndWriteConfiguration(this);
            }
            if (nameIdFormatWindowsTrustedSP != null) {
                nameIdFormatWindowsTrustedSP.createAndWriteConfiguration(this);
            }
            if (nameIdFormatX509TrustedSP != null) {
                nameIdFormatX509TrustedSP.createAndWriteConfiguration(this);
            }
        } catch (CfgStorageException e) {
            throw new SAML2ConfigurationException("Could not write nameId-formats", e);
        }

        SAML2TrustedSPImpl result;
        
        // A new provider's read view is built from the path just written and linked to the local
        // provider from the overall SAML2 configuration. It is then reported to the trusted SP
        // configuration so that it is included from now on.
        if (newTrustedSPCreation) {
            SAML2TrustedSPsConfigImpl trustedSPsConfig = getParent();
            SAML2Config config = trustedSPsConfig.getParent();
            SAML2LocalProvider localProvider = config.getLocalProvidersConfiguration()
                    .getLocalProvider();

            result = new SAML2TrustedSPImpl(getCfgPath(), localProvider);

            trustedSPsConfig.createdNewTrustedSP(result);

            SimpleLogger.log(
                    Severity.INFO,
                    CfgConstants.CHANGE_LOG_CATEGORY,
                    LOCATION,
                    "ASJ.saml20_cfg.001009", //$NON-NLS-1$ 
                    "A new SAML2 trusted service provider with name: [{0}] was created. Details of the new provider: [{1}].", //$NON-NLS-1$
                    getProviderName(), result);
        } else {
            // In edit mode the base class refreshes the originator from what was just written. The
            // cast relies on the originator passed to the edit constructor being a
            // SAML2TrustedSPImpl.
            result = (SAML2TrustedSPImpl) updateOriginator();
            
            SimpleLogger
                    .log(Severity.INFO,
                            CfgConstants.CHANGE_LOG_CATEGORY,
                            LOCATION,
                            "ASJ.saml20_cfg.001011", //$NON-NLS-1$
                            "SAML2 trusted service provider with name: [{0}] was changed. Old version: [{1}], new version: [{2}].", //$NON-NLS-1$
                            new Object[] { originator.getName(), changeLogOldValue, result });
        }
        // Returned only after all writes and the change log entry have succeeded.
        return result;
    }

    /**
     * A null option is ignored, so the previous value stays in place. The enum constant's name()
     * is the stored value.
     */
    public void setAuthnResponseElementsToEncrypt(EncryptionOption encOption) {
        if (encOption != null) {
            setProperty("authn_response_elements_to_encrypt", encOption.name());
        }
    }

    /**
     * Unlike the null-guarded setters, null is passed on to setProperty. Otherwise the format's
     * getName() is stored.
     */
    public void setDefaultNameIdFormat(SAML2NameIdFormat nameIdFormat) {
        setProperty("default_name_id_format", nameIdFormat != null ? nameIdFormat
                .getName() : null);
    }

    public void setDescription(String description) {
        setProperty("description", description);
    }

    public void setSPProvidedIDUMEAttributeName(String name) {
        setProperty("sp_provided_id_ume_attr_name", name);
    }

    public void setSPProvidedIDUMEAttributeNamespace(String namespace) {
        setProperty("sp_provided_id_ume_attr_ns", namespace);
    }

    /**
     * The two setNameIdFormatEmail overloads fill different fields. The compiler picks one by the
     * argument's static type, so both may be set and both are written.
     */
    public void setNameIdFormatEmail(SAML2NameIdFormatEmailSetter nameIdFormat) {
        nameIdFormatEmail = (SAML2NameIdFormatEmailImpl) nameIdFormat;
    }

    public void setNameIdFormatEmail(SAML2NameIdFormatEmailTrustedSPSetter nameIdFormat) {
        nameIdFormatEmailTrustedSP = (SAML2NameIdFormatEmailTrustedSPImpl) nameIdFormat;
    }

    public void setNameIdFormatKerberos(SAML2NameIdFormatKerberosTrustedSPSetter nameIdFormat) {
        nameIdFormatKerberosTrustedSP = (SAML2NameIdFormatKerberosTrustedSPImpl) nameIdFormat;
    }

    public void setNameIdFormatPersistent(SAML2NameIdFormatPersistentTrustedSPSetter nameIdFormat) {
        nameIdFormatPersistentTrustedSP = (SAML2NameIdFormatPersistentTrustedSPImpl) nameIdFormat;
    }

    public void setNameIdFormatTransient(SAML2NameIdFormatTransientTrustedSPSetter nameIdFormat) {
        nameIdFormatTransientTrustedSP = (SAML2NameIdFormatTransientTrustedSPImpl) nameIdFormat;
    }

    /**
     * Overloaded like the email setters. The plain and trusted-SP variants are kept and written
     * separately.
     */
    public void setNameIdFormatUnspecified(SAML2NameIdFormatUnspecifiedSetter nameIdFormat) {
        nameIdFormatUnspecified = (SAML2NameIdFormatUnspecifiedImpl) nameIdFormat;
    }

    public void setNameIdFormatUnspecified(SAML2NameIdFormatUnspecifiedTrustedSPSetter nameIdFormat) {
        nameIdFormatUnspecifiedTrustedSP = (SAML2NameIdFormatUnspecifiedTrustedSPImpl) nameIdFormat;
    }

    public void setNameIdFormatWindows(SAML2NameIdFormatWindowsSetter nameIdFormat) {
        nameIdFormatWindows = (SAML2NameIdFormatWindowsImpl) nameIdFormat;
    }

    public void setNameIdFormatWindows(SAML2NameIdFormatWindowsTrustedSPSetter nameIdFormat) {
        nameIdFormatWindowsTrustedSP = (SAML2NameIdFormatWindowsTrustedSPImpl) nameIdFormat;
    }

    public void setNameIdFormatX509(SAML2NameIdFormatX509TrustedSPSetter nameIdFormat) {
        nameIdFormatX509TrustedSP = (SAML2NameIdFormatX509TrustedSPImpl) nameIdFormat;
    }

    /**
     * A null option is ignored and leaves the previous setting.
     */
    public void setRequireSignedAuthnRequests(SignatureOption requireSigning) {
        if (requireSigning != null) {
            setProperty("require_signed_authn_requests", requireSigning.name());
        }
    }

    public void setSignAssertions(SignatureOption signAssertions) {
        if (signAssertions != null) {
            setProperty("sign_assertions", signAssertions.name());
        }
    }

    public void setSignAuthnResponses(SignatureOption signResponses) {
        if (signResponses != null) {
            setProperty("sign_authn_responses", signResponses.name());
        }
    }

    /**
     * The flag is boxed before being stored, so true and false are both written explicitly.
     */
    public void setEnabled(boolean enabled) {
        setProperty("enabled", Boolean.valueOf(enabled));
    }

    public void setEncryptSingleLogoutSubject(boolean encryptSLOSubject) {
        setProperty("encrypt_slo_subject", Boolean.valueOf(encryptSLOSubject));
    }

    public void setEncryptManageNameIDNewID(boolean encryptMNINewID) {
        setProperty("encrypt_mni_new_id", Boolean.valueOf(encryptMNINewID));
    }

    public void setEncryptManageNameIDSubject(boolean encryptMNISubject) {
        setProperty("encrypt_mni_subject", Boolean.valueOf(encryptMNISubject));
    }

    /**
     * Stores the algorithm's getName(), not the enum's name(). Null leaves the previous value.
     */
    public void setEncryptionAlgorithm(EncryptionAlgorithm encAlgorithm) {
        if (encAlgorithm != null) {
            setProperty("enc_algorithm", encAlgorithm.getName());
        }
    }

    /**
     * The digest algorithm is stored under the "sig_algorithm" key, using its getName().
     */
    public void setDigestAlgorithm(DigestAlgorithm sigAlgorithm) {
        if (sigAlgorithm != null) {
            setProperty("sig_algorithm", sigAlgorithm.getName());
        }
    }

    public void setEncryptionCertificateName(String certificateName) {
        setProperty("enc_cert", certificateName);
    }

    /**
     * Only the reference is kept. Changes made to the collection before writeProvider are what
     * gets written.
     */
    public void setEndpoints(Collection<SAML2EndpointSetter> endpoints) {
        this.endpoints = endpoints;
    }

    /**
     * This name is the one checked against existing providers when creating one.
     */
    public void setName(String name) {
        setProviderName(name);
    }

    public void setRequireEncryptedSingleLogoutSubject(boolean requireEncryption) {
        setProperty("require_encrypted_slo_subject",
                Boolean.valueOf(requireEncryption));
    }

    public void setRequireEncryptedManageNameIDNewID(boolean requireEncryption) {
        setProperty("require_encrypted_mni_new_id",
                Boolean.valueOf(requireEncryption));
    }

    public void setRequireEncryptedManageNameIDSubject(boolean requireEncryption) {
        setProperty("require_encrypted_mni_subject",
                Boolean.valueOf(requireEncryption));
    }

    public void setRequireSignedArtifactResolutionMessages(SignatureOption signOption) {
        if (signOption != null) {
            setProperty("require_signed_ars_messages", signOption.name());
        }
    }

    public void setRequireSignedSingleLogoutMessages(SignatureOption signOption) {
        if (signOption != null) {
            setProperty("require_signed_slo_messages", signOption.name());
        }
    }

    /**
     * Unlike the other SignatureOption setters, null is passed on to setProperty instead of being
     * ignored.
     */
    public void setRequireSignedManageNameIDMessages(SignatureOption signOption) {
        setProperty("require_signed_mni_messages", signOption != null ? signOption
                .name() : null);
    }

    public void setSignArtifactResolutionMessages(SignatureOption signOption) {
        if (signOption != null) {
            setProperty("sign_ars_messages", signOption.name());
        }
    }

    public void setSignSingleLogoutMessages(SignatureOption signOption) {
        if (signOption != null) {
            setProperty("sign_slo_messages", signOption.name());
        }
    }

    /**
     * Like setRequireSignedManageNameIDMessages, null is passed on rather than skipped.
     */
    public void setSignManageNameIDMessages(SignatureOption signOption) {
        setProperty("sign_mni_messages", signOption != null ? signOption
                .name() : null);
    }

    /**
     * The certificate is stored by name only. Null is passed on like any other value.
     */
    public void setSigningCertificateName(String certificateName) {
        setProperty("signing_cert", certificateName);
    }

    public void setSecondarySigningCertificateName(String certificateName) {
        setProperty("secondary_signing_cert", certificateName);
    }

    /**
     * Returns the parent given to the create constructor; it is null in edit mode.
     */
    protected SAML2TrustedSPsConfigImpl getParent() {
        return parent;
    }

    /**
     * Returns a new object built from the originator with the flag true, not the value passed to
     * setNameIdFormatPersistent. When this object was built with the parent constructor,
     * originator is null here.
     */
    public SAML2NameIdFormatPersistentTrustedSPSetter getNameIdFormatPersistent() {
        return new SAML2NameIdFormatPersistentTrustedSPImpl(originator, true);
    }

    /**
     * Built in the same way as getNameIdFormatPersistent: a new object from the originator with
     * the flag true. It is independent of the field set by setNameIdFormatTransient.
     */
    public SAML2NameIdFormatTransientTrustedSPSetter getNameIdFormatTransient() {
        return new SAML2NameIdFormatTransientTrustedSPImpl(originator, true);
    }
}
