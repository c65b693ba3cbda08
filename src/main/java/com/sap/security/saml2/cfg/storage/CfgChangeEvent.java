package com.sap.security.saml2.cfg.storage;

/**
 * Tells that the storage changed. The path is a node path followed by "/" and the property sheet
 * written, or the path of a deleted node.
 */
public class CfgChangeEvent {
    private final String path;
    private final CfgChangeEvent[] detailedEvents;

    /**
     * Creates an event for the path; with null details the event is its own only detail.
     */
    public CfgChangeEvent(String path, CfgChangeEvent[] detailedEvents) {
        this.path = path;
        this.detailedEvents = detailedEvents != null ? detailedEvents : new CfgChangeEvent[] { this };
    }

    /**
     * Returns the changed path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the single changes this event is made of, never an empty array.
     */
    public CfgChangeEvent[] getDetailedChangeEvents() {
        return detailedEvents;
    }

    public String toString() {
        return path;
    }
}
