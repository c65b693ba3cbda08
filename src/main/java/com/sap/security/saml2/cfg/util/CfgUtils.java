package com.sap.security.saml2.cfg.util;

import java.io.File;

/**
 * Helpers of the SAML2 configuration.
 */
public final class CfgUtils {
    private CfgUtils() {
    }

    /**
     * Returns the base path, a slash and the first path segment below it, for example
     * "a/b/sp" for path "a/b/sp/cfg" and base path "a/b"; null if the path is not below the base.
     */
    public static String extractRelativePathToFirstSubNode(String path, String basePath) {
        if (path == null || basePath == null || !path.startsWith(basePath + "/")) {
            return null;
        }
        int end = path.indexOf('/', basePath.length() + 1);
        return end < 0 ? path : path.substring(0, end);
    }

    /**
     * Returns true for null and for a string of blanks only.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Returns the configuration file that the system property saml2.cfg.file names, by default
     * saml2.cfg in the working directory.
     */
    public static File getCfgFile() {
        return new File(System.getProperty(CfgConstants.CFG_FILE_PROPERTY, CfgConstants.DEFAULT_CFG_FILE)).getAbsoluteFile();
    }
}
