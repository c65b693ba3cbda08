/*
 * Tests the common services manager and its artifact service. A registered CommonServices
 * implementation replaces the default until it is unregistered, and removal goes by identity. An
 * issued artifact resolves to its stored message once, only for its own issuer and recipient, and
 * only before it expires. The manager is a singleton shared by all tests.
 */
package com.sap.security.saml2.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.saml2.commons.interfaces.services.ArtifactService;
import com.sap.security.saml2.commons.interfaces.services.CommonServices;
import com.sap.security.saml2.commons.ljsadapters.CommonServicesLJSAdapter;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.exceptions.SAML2ArtifactExpiredException;
import com.sap.security.saml2.lib.common.exceptions.SAML2ArtifactInvalidProviderException;
import com.sap.security.saml2.lib.common.exceptions.SAML2ArtifactMissingException;
import com.sap.security.saml2.lib.assertions.SAML2ArtifactImpl;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;

import org.junit.Test;

public class SAML2CommonServicesManagerTest
{
    private static final String IDP = "https://idp.example.com";

    private static final String SP = "https://sp.example.com";

    @Test
    public void registeredAdapterWinsUntilUnregistered() throws Exception
    {
        SAML2CommonServicesManager manager = SAML2CommonServicesManager.getInstance();
        // An anonymous implementation with no overrides is enough, because only identity is
        // checked.
        CommonServices custom = new CommonServices() {
        };

        manager.registerCommonServices(custom);
        assertSame(custom, manager.getCommonServicesInstance());
        manager.unregisterCommonServices(custom);

        CommonServices standard = manager.getCommonServicesInstance();
        // After unregistering, the default is a CommonServicesLJSAdapter, and each call returns
        // that same instance.
        assertTrue(standard instanceof CommonServicesLJSAdapter);
        assertSame(standard, manager.getCommonServicesInstance());
    }

    @Test
    public void registrationErrors() throws Exception
    {
        SAML2CommonServicesManager manager = SAML2CommonServicesManager.getInstance();
        try {
            // A null adapter is refused with a SAML2Exception.
            manager.registerCommonServices(null);
            fail("null adapter registered");
        } catch (SAML2Exception expected) {
            // refused
        }
        CommonServices standard = manager.getCommonServicesInstance();
        // Unregistering a new adapter of the default's class changes nothing, so only the instance
        // that is actually registered is removed.
        manager.unregisterCommonServices(new CommonServicesLJSAdapter());
        assertSame("only the registered instance is removed", standard, manager.getCommonServicesInstance());
    }

    @Test
    public void issuedArtifactResolvesToItsToken() throws Exception
    {
        ArtifactService service = SAML2CommonServicesManager.getInstance().getArtifactServiceInstance();
        // Endpoint index 0 and a lifetime of 60; the expiry check below shows that the lifetime is
        // in seconds.
        SAML2Artifact artifact = service.issueArtifact(0, 60, IDP, SP, "<Response/>");

        // The value is parsed back into a new artifact, and resolving it with the same issuer and
        // recipient returns the stored message.
        assertEquals("<Response/>", service.resolveArtifact(new SAML2ArtifactImpl(artifact.getValue()), IDP, SP));
    }

    @Test
    public void resolutionErrors() throws Exception
    {
        ArtifactService service = SAML2CommonServicesManager.getInstance().getArtifactServiceInstance();
        SAML2Artifact artifact = service.issueArtifact(0, 60, IDP, SP, "<Response/>");
        // A wrong issuer or a wrong recipient gives InvalidProvider without consuming the
        // artifact, since it still resolves afterwards.
        assertRefused(service, artifact, "https://other.example.com", SP, SAML2ArtifactInvalidProviderException.class);
        assertRefused(service, artifact, IDP, "https://other.example.com", SAML2ArtifactInvalidProviderException.class);
        SAML2Artifact unknown = new SAML2ArtifactImpl(0, IDP, new byte[20]);
        assertRefused(service, unknown, IDP, SP, SAML2ArtifactMissingException.class);
        service.resolveArtifact(artifact, IDP, SP);
        // A second resolution gives Missing, the same as a handle never issued, so resolution
        // consumes the artifact.
        assertRefused(service, artifact, IDP, SP, SAML2ArtifactMissingException.class);
        try {
            service.issueArtifact(0, 60, IDP, "", "<Response/>");
            fail("artifact issued for an empty recipient");
        } catch (SAML2Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Missing or empty arguments."));
        }

        // A lifetime of 1 second with a sleep of 1.1 seconds puts resolution past expiry.
        SAML2Artifact shortLived = service.issueArtifact(0, 1, IDP, SP, "<Response/>");
        Thread.sleep(1100);
        assertRefused(service, shortLived, IDP, SP, SAML2ArtifactExpiredException.class);
    }

    private static void assertRefused(ArtifactService service, SAML2Artifact artifact, String issuer,
            String recipient, Class<? extends SAML2Exception> expected)
    {
        try {
            service.resolveArtifact(artifact, issuer, recipient);
            fail("resolved for " + issuer + " and " + recipient);
        } catch (SAML2Exception e) {
            // Exact class equality is required, so a subclass of the expected exception would fail
            // the check.
            assertEquals(expected, e.getClass());
        }
    }
}
