package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgStorage;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgPropertyValue;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.storage.StorageChangedListener;
import com.sap.security.saml2.cfg.util.CfgUtils;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the configuration tree, read through one of its property sheets. A cached object
 * reads its sheet once and keeps it until reload(); any other object reads the storage on every
 * call. A storage failure on a read is traced and reads as nothing stored.
 */
public class SAML2CfgObject {
    private static final Location LOCATION = Location.getLocation(SAML2CfgObject.class);

    /**
     * The general property sheet of a node, beside the sheets named after a node's kind
     * (trusted_idp, trusted_sp, global_settings).
     */
    public static final String SHEET_CFG = "cfg";

    private final String cfgPath;
    private final String propertySheetName;
    private final boolean cached;
    private volatile Map<String, List<String>> properties;

    /**
     * Creates the object for the node path and property sheet; cached tells whether the sheet is
     * read once and kept until reload().
     */
    public SAML2CfgObject(String cfgPath, String propertySheetName, boolean cached) {
        this.cfgPath = cfgPath;
        this.propertySheetName = propertySheetName;
        this.cached = cached;
        reload();
    }

    /**
     * Returns the path of the node in the configuration tree.
     */
    public String getCfgPath() {
        return cfgPath;
    }

    static SAML2CfgStorage getStorage() {
        return SAML2CfgServicesManager.getInstance().getCfgStorageInstance();
    }

    /**
     * Reads the sheet afresh if the object is cached.
     */
    protected void reload() {
        if (cached) {
            properties = readProperties();
        }
    }

    private Map<String, List<String>> readProperties() {
        try {
            return getStorage().getProperties(cfgPath, propertySheetName);
        } catch (CfgStorageException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not read property sheet {0} of {1}", new Object[] { propertySheetName,
                    cfgPath }, e);
            return new HashMap<String, List<String>>();
        }
    }

    /**
     * Returns the stored value of the key; its getValue() gives defaultValue when nothing is stored.
     */
    protected CfgPropertyValue getPropertyValue(String key, String defaultValue) {
        Map<String, List<String>> current = cached ? properties : readProperties();
        return new CfgPropertyValue(current.get(key), defaultValue);
    }

    protected String getString(String key) {
        return getPropertyValue(key, null).getValue();
    }

    protected List<String> getStrings(String key) {
        return getPropertyValue(key, null).getValues();
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        return CfgUtils.isEmpty(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * Returns the stored number, or null when nothing is stored.
     */
    protected Integer getInteger(String key) {
        String value = getString(key);
        return CfgUtils.isEmpty(value) ? null : Integer.valueOf(value.trim());
    }

    protected int getInt(String key, int defaultValue) {
        Integer value = getInteger(key);
        return value != null ? value.intValue() : defaultValue;
    }

    /**
     * Returns the constant whose name() is stored, or defaultValue when nothing is stored.
     */
    protected <E extends Enum<E>> E getEnum(String key, Class<E> type, E defaultValue) {
        String value = getString(key);
        return CfgUtils.isEmpty(value) ? defaultValue : Enum.valueOf(type, value.trim());
    }

    /**
     * Returns the paths of the nodes below the named sub-node of this node, sorted by name.
     */
    protected List<String> getSubNodePaths(String subNodeName) {
        String path = cfgPath + "/" + subNodeName;
        List<String> result = new ArrayList<String>();
        try {
            for (String name : getStorage().getSubNodeNames(path)) {
                result.add(path + "/" + name);
            }
        } catch (CfgStorageException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not read the sub-nodes of {0}", new Object[] { path }, e);
        }
        return result;
    }

    /**
     * Returns an empty set of changes for write().
     */
    protected CfgPropertySetter getPropertySetter() {
        return new CfgPropertySetter();
    }

    /**
     * Writes the changes to the property sheet of this node.
     */
    protected void write(CfgPropertySetter propertySetter) throws CfgStorageException {
        getStorage().write(cfgPath, propertySheetName, propertySetter);
    }

    protected void registerAsStorageListener(StorageChangedListener listener) throws CfgStorageException {
        getStorage().registerStorageChangedListener(listener);
    }

    protected void unregisterAsStorageListener(StorageChangedListener listener) throws CfgStorageException {
        getStorage().unregisterStorageChangedListener(listener);
    }

    /**
     * Returns the path and the properties of the sheet.
     */
    public String toString() {
        return cfgPath + " " + (cached ? properties : readProperties());
    }
}
