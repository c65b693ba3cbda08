/*
 * Checks a protocol message, an assertion or an HTTP-Redirect query against the signing
 * certificate that getCertificate takes from the trusted provider, reporting failure only by
 * throwing. The two XML overloads hand the object's DOM element to XMLSignatureManager, so they
 * accept just the concrete implementation types that carry one. The redirect overload maps the
 * SigAlg URI to a JCA algorithm name and verifies the raw signature bytes over the signed query
 * content.
 */
package com.sap.security.saml2.commons;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.commons.interfaces.services.SAML2SignatureValidator;
import com.sap.security.saml2.lib.assertions.SAML2AssertionJxbImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.protocols.SAML2ProtocolTokenBase;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignatureManager;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.Certificate;

/**
 * Verifies the enveloped XML signatures of messages and assertions, and the query signature of
 * HTTP-Redirect messages, against the trusted provider's signing certificate.
 */
public class SAML2SignatureValidatorImpl implements SAML2SignatureValidator
{
    /**
     * Package-private, so instances are created only from within this package.
     */
    SAML2SignatureValidatorImpl()
    {
    }

    public void validateSignature(SAML2ProtocolToken token, SAML2LocalProvider localProvider,
            SAML2TrustedProvider trustedProvider) throws SAML2Exception, SAML2ConfigurationException
    {
        // The DOM element the XML check needs is reached through SAML2ProtocolTokenBase, so a
        // token of any other type is rejected rather than passed unverified.
        if (!(token instanceof SAML2ProtocolTokenBase)) {
            throw new SAML2Exception("Cannot verify the signature of " + token);
        }
        XMLSignatureManager.verify(((SAML2ProtocolTokenBase) token).getElement(), getCertificate(trustedProvider));
    }

    public void validateSignature(SAML2Assertion assertion, SAML2LocalProvider localProvider,
            SAML2TrustedProvider trustedProvider) throws SAML2Exception, SAML2ConfigurationException
    {
        // Same rule for assertions: only SAML2AssertionJxbImpl yields the element to verify.
        if (!(assertion instanceof SAML2AssertionJxbImpl)) {
            throw new SAML2Exception("Cannot verify the signature of " + assertion);
        }
        XMLSignatureManager.verify(((SAML2AssertionJxbImpl) assertion).getElement(), getCertificate(trustedProvider));
    }

    /**
     * Verifies the signature over the signed content of the query; SigAlg must be rsa-sha1 or
     * rsa-sha256.
     */
    public void validateSignature(RedirectPayloadDeflate payload, SAML2LocalProvider localProvider,
            SAML2TrustedProvider trustedProvider) throws SAML2Exception, SAML2ConfigurationException
    {
        // The SigAlg URI picks the JCA name, e.g. the rsa-sha256 URI gives "SHA256withRSA"; any
        // other URI, null included, throws before the certificate is looked up.
        String algorithm;
        if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(payload.getSigAlg())) {
            algorithm = "SHA1withRSA";
        } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(payload.getSigAlg())) {
            algorithm = "SHA256withRSA";
        } else {
            throw new SAML2Exception("Unsupported SigAlg: " + payload.getSigAlg());
        }
        if (payload.getSignature() == null) {
            throw new SAML2Exception("The query carries no Base64 signature");
        }
        // Fetched outside the try so a missing certificate surfaces as SAML2ConfigurationException
        // instead of being wrapped below.
        Certificate certificate = getCertificate(trustedProvider);
        boolean valid;
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(certificate.getPublicKey());
            // The signer must have signed exactly these UTF-8 bytes of the signed content.
            signature.update(payload.getSignedContent().getBytes(StandardCharsets.UTF_8));
            valid = signature.verify(payload.getSignature());
        } catch (Exception e) {
            throw new SAML2Exception("Cannot verify the query signature: " + e.getMessage(), e);
        }
        // A well-formed signature that does not match the content returns false instead of
        // throwing, so it needs its own check.
        if (!valid) {
            throw new SAML2Exception("The query signature does not verify");
        }
    }

    private Certificate getCertificate(SAML2TrustedProvider trustedProvider) throws SAML2ConfigurationException
    {
        Certificate certificate = trustedProvider.getCertificateForSignature();
        if (certificate == null) {
            throw new SAML2ConfigurationException("No signing certificate is configured for trusted provider "
                    + trustedProvider.getName());
        }
        return certificate;
    }
}
