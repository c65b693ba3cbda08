package com.sap.security.saml2.cfg.interfaces.services;

import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.storage.StorageChangedListener;

import java.util.List;
import java.util.Map;

/**
 * Keeps the configuration tree: nodes named by slash-separated paths, each with property sheets of
 * keys and their values. Every write tells the registered listeners the changed path.
 */
public interface SAML2CfgStorage {
    /**
     * Returns the properties of the sheet of the node, each with its values; empty if none.
     */
    Map<String, List<String>> getProperties(String nodePath, String propertySheetName) throws CfgStorageException;

    /**
     * Returns the names of the direct sub-nodes of the node, sorted; empty if none.
     */
    List<String> getSubNodeNames(String nodePath) throws CfgStorageException;

    /**
     * Applies the changes to the sheet of the node, creating the node if needed.
     */
    void write(String nodePath, String propertySheetName, CfgPropertySetter propertySetter) throws CfgStorageException;

    /**
     * Deletes the node with its sheets and sub-nodes.
     */
    void deleteNode(String nodePath) throws CfgStorageException;

    void registerStorageChangedListener(StorageChangedListener listener) throws CfgStorageException;

    void unregisterStorageChangedListener(StorageChangedListener listener) throws CfgStorageException;
}
