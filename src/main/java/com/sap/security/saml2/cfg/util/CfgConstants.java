package com.sap.security.saml2.cfg.util;

import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.tc.logging.Category;

/**
 * Constants of the SAML2 configuration.
 */
public final class CfgConstants {
    /**
     * The control flag used when the global settings hold none or cannot be read; only 0 restricts
     * the operational mode.
     */
    public static final int DEFAULT_CONTROL_FLAG = 1;

    /**
     * The category of the change log, which records every change of the configuration.
     */
    public static final Category CHANGE_LOG_CATEGORY = Category.getCategory(Category.SYS_SECURITY, "SAML2/Configuration");

    /**
     * The operational mode used when none is stored.
     */
    public static final SAML2OperationalMode DEFAULT_SAML2_OPERATIONAL_MODE = SAML2OperationalMode.SERVICE_PROVIDER;

    /**
     * The system property that names the configuration file, and the file used without it.
     */
    public static final String CFG_FILE_PROPERTY = "saml2.cfg.file";
    public static final String DEFAULT_CFG_FILE = "saml2.cfg";

    private CfgConstants() {
    }
}
