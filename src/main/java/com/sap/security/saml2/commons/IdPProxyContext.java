package com.sap.security.saml2.commons;

import java.util.List;

/**
 * What an assertion says about proxying: the authorities that authenticated the user, the
 * audiences a proxying IdP may issue to, and how many proxy steps are left.
 */
public class IdPProxyContext
{
    private final List<String> authenticatingAuthorities;

    private final List<String> audienceRestriction;

    private final Integer proxyCount;

    /**
     * Each argument may be null when the assertion does not say it.
     */
    public IdPProxyContext(List<String> authenticatingAuthorities, List<String> audienceRestriction, Integer proxyCount)
    {
        this.authenticatingAuthorities = authenticatingAuthorities;
        this.audienceRestriction = audienceRestriction;
        this.proxyCount = proxyCount;
    }
}
