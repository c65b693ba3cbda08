package com.sap.security.saml2.cfg.metadata;

/**
 * The base URL that the endpoint locations in the metadata are built from, for example
 * "https://sp.example.com:443/saml2" (no trailing slash). Each location is the base URL followed
 * by a fixed path:
 * <ul>
 * <li>service provider: assertion consumer service (HTTP-POST, HTTP-Artifact) "/sp/acs", single
 * logout service (HTTP-Redirect, HTTP-POST) "/sp/slo", artifact resolution service (SOAP)
 * "/sp/ars";</li>
 * <li>identity provider: single sign-on service (HTTP-Redirect, HTTP-POST) "/idp/sso", single
 * logout service (HTTP-Redirect, HTTP-POST) "/idp/slo", artifact resolution service (SOAP)
 * "/idp/ars".</li>
 * </ul>
 */
public class SAML2EndpointURL {
    static final String SP_ACS = "/sp/acs";
    static final String SP_SLO = "/sp/slo";
    static final String SP_ARS = "/sp/ars";
    static final String IDP_SSO = "/idp/sso";
    static final String IDP_SLO = "/idp/slo";
    static final String IDP_ARS = "/idp/ars";

    private final String baseURL;

    /**
     * Creates the URL that the endpoint locations start with.
     */
    public SAML2EndpointURL(String baseURL) {
        this.baseURL = baseURL;
    }

    /**
     * Returns the location of the endpoint with the given fixed path.
     */
    String getLocation(String path) {
        return baseURL + path;
    }
}
