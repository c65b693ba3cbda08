package com.sap.security.saml2.cfg.interfaces.services;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Opens connections to named HTTP destinations.
 */
public interface HTTPDestinationService
{
    /**
     * Opens a connection to the URL of the destination, or returns null if there is no such
     * destination.
     */
    HttpURLConnection getHttpURLConnection(String destinationName) throws SAML2ConfigurationException, IOException;
}
