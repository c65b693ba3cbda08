/*
 * Checks SLOMessageValidationService on logout messages that TestMessages builds and signs as the
 * trusted IdP. Requests arrive either as signed XML or as an HTTP-Redirect query whose signature
 * covers the query text; both yield an SLORequestInfo. A logout response yields an SLOResponseInfo
 * with its status codes and message. A rejected message raises SAML2ErrorResponseException,
 * carrying the status to answer with.
 */
package com.sap.security.saml2.sp.sso;

import static com.sap.security.saml2.sp.sso.TestMessages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.saml2.lib.bindings.RedirectPayloadDeflateImpl;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;

import java.util.Collections;

import org.junit.Test;

public class SLOMessageValidationServiceTest
{
    /**
     * One shared instance from getInstance serves every test.
     */
    private static final SLOMessageValidationService SERVICE = SLOMessageValidationService.getInstance();

    @Test
    public void signedLogoutRequestByPostAndRedirectGivesSLORequestInfo() throws Exception
    {
        String request = message("LogoutRequest", "", nameID() + "<samlp:SessionIndex>s-1</samlp:SessionIndex>");
        SLORequestInfo byPost = SERVICE.validateSLORequest(signed(request), CONFIG);
        assertEquals("alice", byPost.getNameId().getName());
        assertEquals(Collections.singletonList("s-1"), byPost.getSessionIndexes());
        // The same unsigned request, deflated into a query and signed there. The resulting info
        // therefore reports binding-level signing and carries the issuer's name.
        SLORequestInfo byRedirect = (SLORequestInfo) SERVICE.validateSLOPayload(new RedirectPayloadDeflateImpl(
                redirectQuery(request)), CONFIG);
        assertEquals(IDP, byRedirect.getIdpName());
        assertEquals(Collections.singletonList("s-1"), byRedirect.getSessionIndexes());
        assertTrue(byRedirect.getLogoutRequest().isSignedOnBindingLevel());
    }

    @Test
    public void redirectWithRelayStateChangedAfterSigningIsRefused() throws Exception
    {
        String request = message("LogoutRequest", "", nameID() + "<samlp:SessionIndex>s-1</samlp:SessionIndex>");
        // RelayState encodes as %2Fapp%3Fx%3D1. Changing its start to %2Fother alters the signed
        // bytes, so the query signature no longer verifies.
        String query = redirectQuery(request).replace("RelayState=%2Fapp", "RelayState=%2Fother");
        try {
            SERVICE.validateSLOPayload(new RedirectPayloadDeflateImpl(query), CONFIG);
            fail("accepted");
        } catch (SAML2ErrorResponseException e) {
            assertEquals("RedirectPayload signature is invalid.", e.getMessage());
        }
    }

    @Test
    public void logoutRequestWithoutSessionIndexIsRequestUnsupported() throws Exception
    {
        try {
            // Without a SessionIndex the request is answered with the Requester status and
            // RequestUnsupported as the second-level code.
            SERVICE.validateSLORequest(signed(message("LogoutRequest", "", nameID())), CONFIG);
            fail("accepted");
        } catch (SAML2ErrorResponseException e) {
            SAML2ErrorResponseDetails details = e.getErrorResponseDetails();
            assertEquals("urn:oasis:names:tc:SAML:2.0:status:Requester", details.getStatusCode());
            assertEquals("urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported", details.getSecondLevelStatusCode());
        }
    }

    @Test
    public void logoutResponseGivesSLOResponseInfo() throws Exception
    {
        // Two nested status codes plus a message, answering a request whose ID is _request.
        String response = signed(message("LogoutResponse", " InResponseTo=\"_request\"",
                status("Success", "PartialLogout", "Some sessions remain")));
        SLOResponseInfo info = SERVICE.validateSLOResponse(response, CONFIG);
        assertEquals("_request", info.getInResponseTo());
        assertEquals("urn:oasis:names:tc:SAML:2.0:status:Success", info.getTopLevelStatusCode());
        assertEquals("urn:oasis:names:tc:SAML:2.0:status:PartialLogout", info.getSecondaryStatusCode());
        assertEquals("Some sessions remain", info.getStatusMessage());
    }
}
