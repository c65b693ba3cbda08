package com.sap.security.saml2.cfg.storage;

/**
 * Is told of every change written to the configuration storage.
 */
public interface StorageChangedListener {
    /**
     * Called after a change is written; the listener decides from the paths whether it cares.
     */
    void storageChanged(CfgChangeEvent event);
}
