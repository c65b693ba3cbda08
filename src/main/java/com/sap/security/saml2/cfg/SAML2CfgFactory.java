package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.util.CfgUtils;

/**
 * Reads the configuration tree from the storage and keeps it. The tree is read again when the
 * system property saml2.cfg.file names another file.
 */
public final class SAML2CfgFactory {
    private static SAML2GlobalConfigImpl globalConfig;
    private static String cfgFile;

    private SAML2CfgFactory() {
    }

    /**
     * Returns the configuration tree.
     *
     * @throws SAML2ConfigurationException if the storage cannot be read
     */
    public static synchronized SAML2GlobalConfigImpl getSAML2GlobalConfig() throws SAML2ConfigurationException {
        String file = CfgUtils.getCfgFile().getPath();
        if (globalConfig == null || !file.equals(cfgFile)) {
            if (globalConfig != null) {
                globalConfig.destroy();
            }
            // A failed read leaves no destroyed tree behind.
            globalConfig = null;
            globalConfig = new SAML2GlobalConfigImpl();
            cfgFile = file;
        }
        return globalConfig;
    }
}
