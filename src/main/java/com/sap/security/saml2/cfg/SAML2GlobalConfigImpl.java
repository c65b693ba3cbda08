/*
 * Builds the configuration tree once at construction: the settings views are created eagerly, and
 * each sub-node of configurations becomes a SAML2ConfigImpl in the order the storage lists them.
 * Lookups scan that list in order, so a configuration added to the storage later is not seen until
 * the factory builds a new tree. destroy passes through to each configuration.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration tree as read from the storage: the global settings, the external CDC service
 * settings and the SAML2 configurations, the nodes below "configurations".
 */
public class SAML2GlobalConfigImpl implements SAML2GlobalConfig {
    private static final String CFG_NODE_CONFIGURATIONS = "configurations";

    private final SAML2GlobalSettingsImpl globalSettings = new SAML2GlobalSettingsImpl();
    private final SAML2ExternalCDCReaderImpl externalCDCReader = new SAML2ExternalCDCReaderImpl();
    private final SAML2ExternalCDCWriterImpl externalCDCWriter = new SAML2ExternalCDCWriterImpl();
    private final List<SAML2ConfigImpl> configurations = new ArrayList<SAML2ConfigImpl>();

    SAML2GlobalConfigImpl() throws SAML2ConfigurationException {
        try {
            // A storage failure while listing the configurations is rethrown as
            // SAML2ConfigurationException, so the factory is left with no tree rather than a
            // partial one.
            for (String name : SAML2CfgObject.getStorage().getSubNodeNames(CFG_NODE_CONFIGURATIONS)) {
                configurations.add(new SAML2ConfigImpl(CFG_NODE_CONFIGURATIONS + "/" + name));
            }
        } catch (CfgStorageException e) {
            throw new SAML2ConfigurationException("Could not read the SAML2 configurations", e);
        }
    }

    public SAML2GlobalSettingsImpl getGlobalSettings() {
        return globalSettings;
    }

    public SAML2ExternalCDCReaderImpl getExternalCDCReader() {
        return externalCDCReader;
    }

    public SAML2ExternalCDCWriterImpl getExternalCDCWriter() {
        return externalCDCWriter;
    }

    public SAML2Config getDefaultSAML2Configuration() {
        // The first configuration flagged default wins if several are; null when none is. The flag
        // is read from the storage on each call.
        for (SAML2ConfigImpl configuration : configurations) {
            if (configuration.isDefaultSAML2Config()) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * Returns the configuration whose local provider has the given name, or null.
     */
    public SAML2Config getSAML2Configuration(String name) {
        for (SAML2ConfigImpl configuration : configurations) {
            // Matches on the local provider's name, not on the node name; a configuration whose
            // local provider has no name never matches, and a null name argument matches nothing.
            String localProviderName = configuration.getLocalProvidersConfiguration().getLocalProvider().getName();
            if (localProviderName != null && localProviderName.equals(name)) {
                return configuration;
            }
        }
        return null;
    }

    void destroy() {
        for (SAML2ConfigImpl configuration : configurations) {
            configuration.destroy();
        }
    }
}
