package com.sap.security.saml2.commons;

import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.lib.common.SAML2Exception;

import java.util.Date;

/**
 * Checks that both providers' message handling shares.
 */
public final class CommonSAML2Utils
{
    private CommonSAML2Utils()
    {
    }

    /**
     * Checks that a message's issue instant is within the local SP's clock-skew tolerance of now.
     *
     * @throws SAML2Exception if it is missing, too far in the future or too old
     */
    public static void checkIssueInstant(Date issueInstant, SAML2LocalSP localSP) throws SAML2Exception
    {
        if (issueInstant == null) {
            throw new SAML2Exception("The issue instant is missing");
        }
        long now = System.currentTimeMillis();
        long tolerance = localSP.getClockSkewToleranceInSeconds() * 1000L;
        if (issueInstant.getTime() > now + tolerance) {
            throw new SAML2Exception("The issue instant " + issueInstant + " lies in the future by more than "
                    + localSP.getClockSkewToleranceInSeconds() + " seconds");
        }
        if (issueInstant.getTime() < now - tolerance) {
            throw new SAML2Exception("The issue instant " + issueInstant + " is older than "
                    + localSP.getClockSkewToleranceInSeconds() + " seconds");
        }
    }
}
