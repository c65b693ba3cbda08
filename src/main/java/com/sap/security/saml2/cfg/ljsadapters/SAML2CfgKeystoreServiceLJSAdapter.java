/*
 * Reads private keys and certificates from PKCS12 files, one file per keystore view. Every call
 * reads the folder and password system properties anew and loads the file from disk, so a changed
 * file or property takes effect on the next call. A missing file or an unreadable keystore becomes
 * a SAML2ConfigurationException, while a missing entry gives null.
 */
package com.sap.security.saml2.cfg.ljsadapters;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgKeystoreService;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Keystore views of the lightweight server: the view "name" is the PKCS12 file name.p12 in the
 * folder that the system property saml2.keystore.dir names, by default the folder of the
 * configuration file. The system property saml2.keystore.password gives the password of the files
 * and their keys, by default "changeit".
 */
public class SAML2CfgKeystoreServiceLJSAdapter implements SAML2CfgKeystoreService {
    public static final String KEYSTORE_DIR_PROPERTY = "saml2.keystore.dir";
    public static final String KEYSTORE_PASSWORD_PROPERTY = "saml2.keystore.password";

    public PrivateKey getPrivateKey(String viewName, String entryName) throws SAML2ConfigurationException {
        // The same password opens the file and recovers the key inside it, so both must match the
        // one property.
        char[] password = password();
        try {
            // A wrong key password throws UnrecoverableKeyException, a GeneralSecurityException,
            // and is wrapped below.
            Key key = load(viewName, password).getKey(entryName, password);
            // getKey gives null for an unknown alias, and a secret-key entry is not a PrivateKey;
            // both cases return null as the interface requires.
            return key instanceof PrivateKey ? (PrivateKey) key : null;
        } catch (GeneralSecurityException e) {
            throw new SAML2ConfigurationException("Could not read key " + entryName + " of keystore view " + viewName, e);
        }
    }

    public Certificate getCertificate(String viewName, String entryName) throws SAML2ConfigurationException {
        try {
            // KeyStore.getCertificate returns null when the alias is absent or has no certificate.
            return load(viewName, password()).getCertificate(entryName);
        } catch (GeneralSecurityException e) {
            throw new SAML2ConfigurationException("Could not read certificate " + entryName + " of keystore view " + viewName, e);
        }
    }

    /**
     * This is read on each call, so a runtime change to the property applies to the next lookup.
     */
    private static char[] password() {
        return System.getProperty(KEYSTORE_PASSWORD_PROPERTY, "changeit").toCharArray();
    }

    private static KeyStore load(String viewName, char[] password) throws SAML2ConfigurationException {
        String folder = System.getProperty(KEYSTORE_DIR_PROPERTY);
        // For example, view "sp" with the property unset resolves to "sp.p12" next to the
        // configuration file.
        File file = new File(folder != null ? new File(folder) : CfgUtils.getCfgFile().getParentFile(), viewName + ".p12");
        // Checking first gives a clear message for a missing view instead of a
        // FileNotFoundException from the stream.
        if (!file.isFile()) {
            throw new SAML2ConfigurationException("There is no keystore view " + viewName + ": " + file + " is missing");
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(in, password);
                return keyStore;
            } finally {
                // The stream is closed even when load fails, for example on a wrong password.
                in.close();
            }
        } catch (IOException e) {
            throw new SAML2ConfigurationException("Could not read keystore view " + viewName + " from " + file, e);
        } catch (GeneralSecurityException e) {
            throw new SAML2ConfigurationException("Could not read keystore view " + viewName + " from " + file, e);
        }
    }
}
