package com.sap.security.saml2.sp.sso;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Helpers of the service provider's checks.
 */
final class ServiceProviderUtil
{
    private ServiceProviderUtil()
    {
    }

    /**
     * Returns true if the recipient URL named in a message is the URL the message arrived at:
     * same scheme and host (in any case), same port (a default port may be left out) and same
     * path. A missing URL never matches.
     */
    static boolean checkRecipientUrl(String recipientUrl, String actualRecipientUrl)
    {
        if (recipientUrl == null || actualRecipientUrl == null) {
            return false;
        }
        try {
            URI expected = new URI(recipientUrl);
            URI actual = new URI(actualRecipientUrl);
            return expected.getScheme() != null && expected.getScheme().equalsIgnoreCase(actual.getScheme())
                    && expected.getHost() != null && expected.getHost().equalsIgnoreCase(actual.getHost())
                    && port(expected) == port(actual)
                    && normalizedPath(expected).equals(normalizedPath(actual));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static int port(URI uri)
    {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static String normalizedPath(URI uri)
    {
        String path = uri.getPath();
        return path == null || path.length() == 0 ? "/" : path;
    }

    /**
     * Returns the ID that names the user's session at the identity provider across the cluster:
     * the local SP, the trusted IdP and the session index.
     */
    static String composeClientContextAlias(String sessionIndex, String spName, String idpName)
    {
        return spName + "|" + idpName + "|" + (sessionIndex == null ? "" : sessionIndex);
    }
}
