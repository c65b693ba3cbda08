/*
 * Opens an HTTP connection for a named destination, with the URL read from the configuration
 * storage. The storage lookup, the null return for an unknown destination and the connection
 * opening all happen in one call, and nothing is cached between calls.
 */
package com.sap.security.saml2.cfg.ljsadapters;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.services.HTTPDestinationService;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * HTTP destinations of the lightweight server: the destination "name" is the node
 * "destinations/name" of the configuration storage, whose "url" property gives its URL.
 */
public class HTTPDestinationServiceLJSAdapter implements HTTPDestinationService {
    public HttpURLConnection getHttpURLConnection(String destinationName) throws SAML2ConfigurationException, IOException {
        List<String> url;
        try {
            // getProperties returns an empty map for a missing node, so get("url") is null when
            // the destination does not exist.
            url = SAML2CfgServicesManager.getInstance().getCfgStorageInstance()
                    .getProperties("destinations/" + destinationName, SAML2CfgObject.SHEET_CFG).get("url");
        } catch (CfgStorageException e) {
            throw new SAML2ConfigurationException("Could not read HTTP destination " + destinationName, e);
        }
        // A destination without a URL counts as no destination, which gives the null the interface
        // promises.
        if (url == null || url.isEmpty()) {
            return null;
        }
        // Only the first value of a multi-valued "url" is used; openConnection does not connect
        // yet, and a malformed URL surfaces as an IOException.
        URLConnection connection = new URL(url.get(0)).openConnection();
        // Schemes such as file: give a non-HTTP connection and are rejected here; https passes,
        // since its connection subclasses HttpURLConnection.
        if (!(connection instanceof HttpURLConnection)) {
            throw new SAML2ConfigurationException("HTTP destination " + destinationName + " has no HTTP URL: " + url.get(0));
        }
        return (HttpURLConnection) connection;
    }
}
