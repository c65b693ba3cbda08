/*
 * Holds the local SAML2 provider configuration: one common provider, plus a service provider and
 * an identity provider that both build on the common one. Each of the three is registered in a map
 * under its storage sub-path. Storage change events are routed either to the matching provider's
 * update() or to clearing the cached enabled flag and operational mode. Those two values are read
 * lazily under this object's monitor. The setters check write permission, persist the value, drop
 * the cache and write a change-log entry. Metadata generation picks the signing key and
 * certificate, then hands off to SAML2MetadataGenerator.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2GlobalSettings;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.metadata.SAML2EndpointURL;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataGenerator;
import com.sap.security.saml2.cfg.security.SAML2CfgSecurityManager;
import com.sap.security.saml2.cfg.storage.CfgChangeEvent;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.storage.StorageChangedListener;
import com.sap.security.saml2.cfg.util.CfgConstants;
import com.sap.security.saml2.cfg.util.CfgUtils;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link SAML2LocalProvidersConfig}, which represents the configuration
 * for all SAML2 local providers: Identity provider and Service provider.
 * 
 * It is responsible for updating local providers configuration in a thread safe manner. The
 * updateable objects must be read from this object, as it contains information of all updateable objects.
 */
public final class SAML2LocalProvidersConfigImpl extends SAML2CfgObject implements SAML2LocalProvidersConfig, StorageChangedListener {

    private static final long serialVersionUID = 1L;
    /**
     * Name of the configuration node, which contains local SAML2 providers configuration
     */
    private static final String CFG_NODE_LOCAL_PROVIDERS_REL_PATH = "/local_providers";

    /**
     * Name of this node's own property sheet; storageChanged also treats any changed path ending
     * in this name as a change to the cached flags below.
     */
    private static final String CFG_PROPERTY_SHEET = "state";
    private static final Location LOCATION = Location.getLocation(SAML2LocalProvidersConfigImpl.class);
    private static final String CFG_SUB_PATH_COMMON = "common";
    private static final String CFG_SUB_PATH_SP = "sp";
    private static final String CFG_SUB_PATH_IDP = "idp";

    /**
     * Stores all updateable objects. In the key - the corresponding configuration relative path of the object is set.
     * While in the value the updateable object is stored.
     */
    private Map<String, SAML2UpdateableProviderBase> updateableObjects = new HashMap<String, SAML2UpdateableProviderBase>();

    /**
     * Owning configuration, used only to answer isDefaultSAML2Configuration.
     */
    private SAML2ConfigImpl parent;
    private SAML2LocalProviderImpl localProviderCommon;
    private SAML2LocalIdPImpl localIdP;
    private SAML2LocalSPImpl localSP;

    /**
     * Configuration keys for providers.
     */
    private final static String KEY_IS_SAML2_FUNCTIONALITY_ENABLED = "is_saml2_functionality_enabled";
    private final static String KEY_OPERATIONAL_MODE = "operational_mode";

    /**
     * Cache of the stored operational mode; null means not yet read or invalidated by
     * cleanCachedObjects.
     */
    private SAML2OperationalMode operationalMode;
    /**
     * Cache of the stored enabled flag; null means not yet read or invalidated, and stays null
     * while nothing is stored.
     */
    private Boolean isSAML2FunctionalityEnabled;

    public SAML2LocalProvidersConfigImpl(SAML2ConfigImpl parent) throws SAML2ConfigurationException {
        // The node path is the parent's path plus "/local_providers", and the sub-providers' paths
        // are built from it.
        super(parent.getCfgPath() + CFG_NODE_LOCAL_PROVIDERS_REL_PATH, CFG_PROPERTY_SHEET, false);

        this.parent = parent;

        try {
            // A failed registration is only traced, so construction still succeeds, but later
            // storage changes will neither refresh the providers nor clear the caches.
            registerAsStorageListener(this);
        } catch (CfgStorageException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not register storage listener for local SAML2 providers with path: {0}",
                    new Object[] { getCfgPath() }, e);
        }
        // The common provider must exist first because the SP and IdP constructors take it as
        // their shared base.
        String localProviderCommonPath = getCfgPath() + '/' + CFG_SUB_PATH_COMMON;
        localProviderCommon = new SAML2LocalProviderImpl(localProviderCommonPath);
        // storageChanged looks these keys up with the string returned by
        // CfgUtils.extractRelativePathToFirstSubNode, so the keys must have the same form as that
        // result.
        updateableObjects.put(localProviderCommonPath, localProviderCommon);
        String localSPPath = getCfgPath() + '/' + CFG_SUB_PATH_SP;
        localSP = new SAML2LocalSPImpl(localSPPath, localProviderCommon);
        updateableObjects.put(localSPPath, localSP);
        String localIdPPath = getCfgPath() + '/' + CFG_SUB_PATH_IDP;
        localIdP = new SAML2LocalIdPImpl(localIdPPath, localProviderCommon);
        updateableObjects.put(localIdPPath, localIdP);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SAML2LocalProvider getLocalProvider() {
        return localProviderCommon;
    }

    public SAML2LocalIdP getLocalIdP() {
        return localIdP;
    }

    public SAML2LocalSP getLocalSP() {
        return localSP;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void storageChanged(CfgChangeEvent event) {
        // Only the last detailed event decides what is refreshed; earlier events in the same batch
        // are only traced.
        CfgChangeEvent[] detailedEvents = event.getDetailedChangeEvents();
        if (LOCATION.beDebug()) {
            LOCATION.debugT("Received detailed change events: {0}", new Object[] { Arrays.asList(detailedEvents) });
        }

        CfgChangeEvent lastEvent = detailedEvents[detailedEvents.length - 1];
        String lastEventPath = lastEvent.getPath();
        String pathToModifiedConfiguration = CfgUtils.extractRelativePathToFirstSubNode(lastEventPath, getCfgPath());
        if (pathToModifiedConfiguration != null) {
            // A change to the "state" sheet affects only the cached flag and mode, so those are
            // dropped and re-read on next access instead of updating a provider.
            if (pathToModifiedConfiguration.endsWith(CFG_PROPERTY_SHEET)) {
                cleanCachedObjects();
            } else {
                // A path with no registered provider is ignored apart from a debug trace.
                SAML2UpdateableProviderBase updateableObject = updateableObjects.get(pathToModifiedConfiguration);
                if (updateableObject != null) {
                    updateableObject.update();
                } else if (LOCATION.beDebug()) {
                    LOCATION.debugT("There is not local provider to update with path: {0}", new Object[] { pathToModifiedConfiguration });
                }
            }
        } else {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("Path: {0} of the received event does not corresponds to the path for this listener: {1}", new Object[] {
                        lastEventPath, getCfgPath() });
            }
        }
    }

    /**
     * Cleans all cached fields of this instance, so the caller can get always up to date information when
     * making getXXX() calls to this instance
     */
    private synchronized void cleanCachedObjects() {
        // Synchronized on the same monitor as the read helpers and setOperationalMode, so a reader
        // cannot re-cache a value in the middle of an invalidation.
        isSAML2FunctionalityEnabled = null;
        operationalMode = null;
    }

    @Override
    public boolean isSAML2FunctionalityEnabled() {
        // The helper never yields null: with nothing stored it returns false, so the unboxing here
        // cannot fail on that path.
        return readSAML2FunctionalityEnabled();
    }

    @Override
    public boolean isIdentityProviderEnabled() {
        // The IdP is on only if SAML2 is enabled and the effective mode is IDENTITY_PROVIDER or
        // IDENTITY_AND_SERVICE_PROVIDERS.
        if (!isSAML2FunctionalityEnabled()) {
            return false;
        }

        // This is the effective mode after the control flag is applied, so with flag 0 the IdP
        // always reports disabled.
        SAML2OperationalMode mode = getOperationalMode();

        if (mode != SAML2OperationalMode.IDENTITY_PROVIDER && mode != SAML2OperationalMode.IDENTITY_AND_SERVICE_PROVIDERS) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isServiceProviderEnabled() {
        if (!isSAML2FunctionalityEnabled()) {
            return false;
        }

        SAML2OperationalMode mode = getOperationalMode();

        // Example: stored mode IDENTITY_AND_SERVICE_PROVIDERS with control flag 0 becomes
        // SERVICE_PROVIDER, so this check passes while isIdentityProviderEnabled returns false.
        if (mode != SAML2OperationalMode.SERVICE_PROVIDER && mode != SAML2OperationalMode.IDENTITY_AND_SERVICE_PROVIDERS) {
            return false;
        }

        return true;
    }

    @Override
    public SAML2OperationalMode getOperationalMode() {
        SAML2OperationalMode dbOperationalMode = readOperationalMode();

        // If the global settings cannot be read, the default control flag is used and the failure
        // is only traced as a warning.
        int controlFlag = CfgConstants.DEFAULT_CONTROL_FLAG;
        try {
            // The control flag is fetched on every call and is not cached here, so a changed flag
            // takes effect without invalidating this object.
            SAML2GlobalSettings globalSettings = SAML2CfgFactory.getSAML2GlobalConfig().getGlobalSettings();
            controlFlag = globalSettings.getControlFlag();
        } catch (SAML2ConfigurationException e) {
            if (LOCATION.beWarning()) {
                LOCATION.traceThrowableT(Severity.WARNING, "Could not read SAML2 global settings", e);
            }
        }

        // control flag 0 restricts the operational mode to service provider
        if (controlFlag == 0) {
            // A null mode is returned unchanged rather than being forced to SERVICE_PROVIDER.
            if (dbOperationalMode != null) {
                SAML2OperationalMode result = SAML2OperationalMode.SERVICE_PROVIDER;
                if (LOCATION.beDebug() && dbOperationalMode != result) {
                    LOCATION.debugT("According to the control flag: {0}, return operational mode: {1}, instead of the configured: {2}", new Object[] {
                            controlFlag, result, dbOperationalMode });
                }
                return result;
            }
        }
        return dbOperationalMode;
    }

    @Override
    public String obtainMetadata(SAML2EndpointURL url, SAML2MetadataMode mode) throws SAML2ConfigurationException {
        // Passing no view or entry makes the next overload fall back to the configured keystore
        // view and signing key pair whenever signing is on.
        return obtainMetadata(url, (String) null, (String) null, mode);
    }

    @Override
    public String obtainMetadata(SAML2EndpointURL url, String viewName, String entryName, SAML2MetadataMode mode)
            throws SAML2ConfigurationException {
        // These stay null when signing is off, and the generator then receives no key material.
        PrivateKey privateKey = null;
        Certificate certificate = null;
        SAML2LocalProvider localProvider = getLocalProvider();
        boolean signMetadata = localProvider.isToSignMetadata();
        if (signMetadata) {
            // If either name is empty, both are replaced from the configuration; for example view
            // "V" with an empty entry ignores "V" and uses the configured pair.
            if (CfgUtils.isEmpty(viewName) || CfgUtils.isEmpty(entryName)) {
                viewName = localProvider.getKeyStoreViewName();
                entryName = localProvider.getSigningKeyPairName();
                if (LOCATION.beDebug()) {
                    LOCATION.debugT("Given view or entry name is empty. Therefore read them from the configuration - view name: [{0}], entry name: [{1}]",
                            new Object[] { viewName, entryName });
                }
                if (CfgUtils.isEmpty(viewName)) {
                    throw new SAML2ConfigurationException("Could not generate signed SAML2 metadata, because there is not configured keystore view");
                }

                if (CfgUtils.isEmpty(entryName)) {
                    throw new SAML2ConfigurationException("Could not generate signed SAML2 metadata, because there is not configured keypair for signature");
                }
            }
            try {
                // Any keystore failure, of any exception type, is wrapped with the view and entry
                // names.
                privateKey = SAML2KeystoreWrapper.getInstance().getPrivateKey(viewName, entryName);
                certificate = SAML2KeystoreWrapper.getInstance().getCertificate(viewName, entryName);
            } catch (Exception e) {
                throw new SAML2ConfigurationException("Could not read keystore entry: " + entryName + " from view: " + viewName, e);
            }
        }

        return obtainMetadata(url, privateKey, certificate, mode);
    }

    @Override
    public String obtainMetadata(SAML2EndpointURL url, PrivateKey privateKey, Certificate certificate, SAML2MetadataMode mode)
            throws SAML2ConfigurationException {
        // The generator receives this object so it can read the provider settings itself.
        return SAML2MetadataGenerator.getInstance().generateMetadata(this, url, privateKey, certificate, mode);
    }

    @Override
    public synchronized void setOperationalMode(SAML2OperationalMode mode) throws SAML2ConfigurationException {
        // The permission check runs before anything is read or written.
        SAML2CfgSecurityManager.getInstance().checkWritePermission();
        // The old value is the effective mode, so the change log reflects the control flag, not
        // necessarily the stored name.
        Object changeLogOldValue = getOperationalMode();

        // A null mode is silently ignored: nothing is written and no change-log entry is made.
        if (mode != null) {
            try {
                CfgPropertySetter propertySetter = getPropertySetter();
                propertySetter.setProperty(KEY_OPERATIONAL_MODE, mode.name());
                write(propertySetter);
                if (LOCATION.beDebug()) {
                    LOCATION.debugT("SAML2 operational mode is changed to: {0}", new Object[] { mode });
                }
            } catch (Exception e) {
                throw new SAML2ConfigurationException("Could not write SAML2 operational mode", e);
            }
            // The cache is cleared before logging so that getOperationalMode in the log reads the
            // newly written value.
            cleanCachedObjects();
            SimpleLogger.log(Severity.INFO, CfgConstants.CHANGE_LOG_CATEGORY, LOCATION, "ASJ.saml20_cfg.001001",
                    "Property [SAML2 operational mode] was changed. Old version: [{0}], new version: [{1}].", changeLogOldValue, getOperationalMode());
        }
    }

    @Override
    public void setSAML2FunctionalityEnabled(Boolean isEnabled) throws SAML2ConfigurationException {
        SAML2CfgSecurityManager.getInstance().checkWritePermission();
        // Unlike setOperationalMode, this method is not synchronized and does not skip null.
        Object changeLogOldValue = isSAML2FunctionalityEnabled();

        try {
            CfgPropertySetter propertySetter = getPropertySetter();
            // The flag is stored as "true" or "false", and null is passed on as null; reading back
            // an empty value yields false.
            propertySetter.setProperty(KEY_IS_SAML2_FUNCTIONALITY_ENABLED, isEnabled != null ? ("" + isEnabled) : null);
            write(propertySetter);
            if (LOCATION.beDebug()) {
                LOCATION.debugT("SAML2 functionality enabled is changed to: {0}", new Object[] { isEnabled });
            }
        } catch (Exception e) {
            throw new SAML2ConfigurationException("Could not write SAML2 functionality enabled property", e);
        }
        // Without this, readers would keep returning the old cached flag until a storage event
        // arrives.
        cleanCachedObjects();
        SimpleLogger.log(Severity.INFO, CfgConstants.CHANGE_LOG_CATEGORY, LOCATION, "ASJ.saml20_cfg.001000",
                "Property [SAML2 functionality enabled] was changed. Old version: [{0}], new version: [{1}].", changeLogOldValue,
                isSAML2FunctionalityEnabled());
    }

    @Override
    public boolean isDefaultSAML2Configuration() {
        // Delegates to the owning configuration.
        return getParent().isDefaultSAML2Config();
    }

    /**
     * After this, storage changes no longer update the providers or clear the caches of this
     * instance.
     */
    void destroy() {
        try {
            unregisterAsStorageListener(this);
        } catch (CfgStorageException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not unregister storage listener for local SAML2 providers with path: {0}",
                    new Object[] { getCfgPath() }, e);
        }
    }

    protected SAML2ConfigImpl getParent() {
        return parent;
    }

    /**
     * Returns the cached mode when set; otherwise it reads the stored name and caches it only if
     * present. With nothing stored, the default is returned uncached, so storage is read again on
     * the next call. SAML2OperationalMode.valueOf throws IllegalArgumentException for an unknown
     * name.
     */
    private synchronized SAML2OperationalMode readOperationalMode() {

        SAML2OperationalMode result =  CfgConstants.DEFAULT_SAML2_OPERATIONAL_MODE;

        if (this.operationalMode == null) {
            String operationalModeName = getPropertyValue(KEY_OPERATIONAL_MODE, null).getValue();

            if (operationalModeName != null && operationalModeName.length() > 0) {
                SAML2OperationalMode mode = SAML2OperationalMode.valueOf(operationalModeName);
                if (mode != null) {
                    result = mode;
                    this.operationalMode = mode;
                }
            }
        }
        else{
            result = this.operationalMode;
        }

        return result;
    }

    /**
     * Same lazy pattern as readOperationalMode: Boolean.valueOf gives true only for "true" in any
     * case, so a stored "yes" is cached as false, and an absent value returns false without
     * caching.
     */
    private synchronized Boolean readSAML2FunctionalityEnabled() {
        Boolean result = false;

        if (this.isSAML2FunctionalityEnabled == null) {
            String saml2FunctionalityEnabled = getPropertyValue(KEY_IS_SAML2_FUNCTIONALITY_ENABLED, null).getValue();

            if (saml2FunctionalityEnabled != null && saml2FunctionalityEnabled.length() > 0) {
                result = Boolean.valueOf(saml2FunctionalityEnabled);
                this.isSAML2FunctionalityEnabled = result;
            }
        }
        else{
            result = this.isSAML2FunctionalityEnabled;
        }
        return result;
    }
}
