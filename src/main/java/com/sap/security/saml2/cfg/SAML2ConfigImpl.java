/*
 * Ties one SAML2 configuration node to three child views, built over it in the constructor, and
 * answers lookups by provider name or by a source ID. A source ID is matched against the hash of
 * each trusted provider's name. The node's own sheet is read uncached, so isDefaultSAML2Config
 * reflects the storage at each call, while the child view objects are fixed once built. Only the
 * local providers view takes part in destroy.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.SAML2TrustedIdPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Arrays;
import java.util.Collection;

/**
 * One SAML2 configuration, a node below "configurations": its local providers, trusted IdPs and
 * trusted SPs. Its own sheet holds "default", true for the default configuration.
 */
public class SAML2ConfigImpl extends SAML2CfgObject implements SAML2Config, SAML2SPConfiguration {
    private static final Location LOCATION = Location.getLocation(SAML2ConfigImpl.class);

    private final SAML2LocalProvidersConfigImpl localProvidersConfig;
    private final SAML2TrustedIdPsConfigImpl trustedIdPsConfig;
    private final SAML2TrustedSPsConfigImpl trustedSPsConfig;

    public SAML2ConfigImpl(String cfgPath) throws SAML2ConfigurationException {
        super(cfgPath, SHEET_CFG, false);
        localProvidersConfig = new SAML2LocalProvidersConfigImpl(this);
        trustedIdPsConfig = new SAML2TrustedIdPsConfigImpl(this);
        trustedSPsConfig = new SAML2TrustedSPsConfigImpl(this);
    }

    public boolean isDefaultSAML2Config() {
        return getBoolean("default", false);
    }

    public SAML2LocalProvidersConfig getLocalProvidersConfiguration() {
        return localProvidersConfig;
    }

    public SAML2TrustedIdPsConfig getTrustedIdPsConfiguration() {
        return trustedIdPsConfig;
    }

    /**
     * Returns the trusted SPs, to which SAML2ModifiableTrustedSPImpl adds new ones.
     */
    public SAML2TrustedSPsConfigImpl getTrustedSPsConfiguration() {
        return trustedSPsConfig;
    }

    public SAML2LocalSP getLocalSP() {
        return localProvidersConfig.getLocalSP();
    }

    public SAML2TrustedIdP getTrustedIdP(String name) {
        return trustedIdPsConfig.getTrustedIdP(name);
    }

    public SAML2TrustedIdP getTrustedIdP(byte[] sourceID) {
        return findByID(trustedIdPsConfig.getAllTrustedIdPs(), sourceID);
    }

    /**
     * Looks among the trusted IdPs first, then among the trusted SPs.
     */
    public SAML2TrustedProvider getTrustedProviderByID(byte[] sourceID) {
        // A source ID that matches both a trusted IdP and a trusted SP resolves to the IdP,
        // because IdPs are searched first.
        SAML2TrustedProvider provider = getTrustedIdP(sourceID);
        return provider != null ? provider : findByID(trustedSPsConfig.getAllTrustedSPs(), sourceID);
    }

    private static <T extends SAML2TrustedProvider> T findByID(Collection<T> providers, byte[] sourceID) {
        for (T provider : providers) {
            try {
                // The source ID is compared with the hash SAML2Utils.calculateSha1Hash gives for
                // the provider name; providers without a name are skipped, and the first match in
                // collection order wins.
                if (provider.getName() != null && Arrays.equals(SAML2Utils.calculateSha1Hash(provider.getName()), sourceID)) {
                    return provider;
                }
            } catch (SAML2Exception e) {
                // A provider whose name cannot be hashed is traced and skipped, so the search goes
                // on with the rest instead of failing.
                LOCATION.traceThrowableT(Severity.ERROR, "Could not hash the name of trusted provider {0}",
                        new Object[] { provider.getName() }, e);
            }
        }
        // Null when nothing matches, including for an empty collection or a null sourceID, since
        // Arrays.equals of a hash and null is false.
        return null;
    }

    /**
     * Called by the global configuration when the factory discards the tree.
     */
    void destroy() {
        localProvidersConfig.destroy();
    }
}
