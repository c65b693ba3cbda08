package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.security.SAML2CfgSecurityManager;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

/**
 * Collects changes to the property sheet of a node and writes them together. A property set to
 * null is removed.
 */
public class SAML2ModifiableCfgObjectBase {
    private String cfgPath;
    private final String propertySheetName;
    private final SAML2CfgObject originator;
    private final CfgPropertySetter propertySetter = new CfgPropertySetter();

    /**
     * Creates the changes for the node and sheet; the originator is the read object the changes
     * are made to, and is null for a node that does not exist yet.
     */
    public SAML2ModifiableCfgObjectBase(String cfgPath, String propertySheetName, SAML2CfgObject originator) {
        this.cfgPath = cfgPath;
        this.propertySheetName = propertySheetName;
        this.originator = originator;
    }

    /**
     * Returns the path of the node, or null while a new node has none.
     */
    public String getCfgPath() {
        return cfgPath;
    }

    void setCfgPath(String cfgPath) {
        this.cfgPath = cfgPath;
    }

    SAML2CfgObject getOriginator() {
        return originator;
    }

    protected void setProperty(String key, String value) {
        propertySetter.setProperty(key, value);
    }

    protected void setProperty(String key, String[] values) {
        propertySetter.setProperty(key, values);
    }

    protected void setProperty(String key, Integer value) {
        propertySetter.setProperty(key, value != null ? value.toString() : null);
    }

    protected void setProperty(String key, Boolean value) {
        propertySetter.setProperty(key, value != null ? value.toString() : null);
    }

    /**
     * Checks the write permission, writes the changes and returns the originator re-read.
     */
    protected SAML2CfgObject writeCfgObject() throws SAML2ConfigurationException {
        SAML2CfgSecurityManager.getInstance().checkWritePermission();
        try {
            SAML2CfgObject.getStorage().write(cfgPath, propertySheetName, propertySetter);
        } catch (CfgStorageException e) {
            throw new SAML2ConfigurationException("Could not write the configuration of " + cfgPath, e);
        }
        if (originator != null) {
            originator.reload();
        }
        return originator;
    }
}
