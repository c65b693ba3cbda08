package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgKeystoreService;
import com.sap.security.saml2.cfg.util.CfgUtils;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Reads the keys and certificates the configuration names through the keystore service, and
 * refuses names that are not configured or entries that are not there.
 */
public final class SAML2KeystoreWrapper {
    private static final SAML2KeystoreWrapper INSTANCE = new SAML2KeystoreWrapper();

    private SAML2KeystoreWrapper() {
    }

    public static SAML2KeystoreWrapper getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the private key of the entry of the view.
     *
     * @throws SAML2ConfigurationException if a name is empty or there is no such key
     */
    public PrivateKey getPrivateKey(String viewName, String entryName) throws SAML2ConfigurationException {
        return check(getService(viewName, entryName).getPrivateKey(viewName, entryName), "private key", viewName, entryName);
    }

    /**
     * Returns the certificate of the entry of the view.
     *
     * @throws SAML2ConfigurationException if a name is empty or there is no such certificate
     */
    public Certificate getCertificate(String viewName, String entryName) throws SAML2ConfigurationException {
        return check(getService(viewName, entryName).getCertificate(viewName, entryName), "certificate", viewName, entryName);
    }

    private static SAML2CfgKeystoreService getService(String viewName, String entryName) throws SAML2ConfigurationException {
        if (CfgUtils.isEmpty(viewName) || CfgUtils.isEmpty(entryName)) {
            throw new SAML2ConfigurationException("There is no keystore view or entry configured (view: " + viewName + ", entry: "
                    + entryName + ")");
        }
        return SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance();
    }

    private static <T> T check(T value, String what, String viewName, String entryName) throws SAML2ConfigurationException {
        if (value == null) {
            throw new SAML2ConfigurationException("There is no " + what + " " + entryName + " in keystore view " + viewName);
        }
        return value;
    }
}
