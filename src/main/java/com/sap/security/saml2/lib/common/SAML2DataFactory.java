package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.assertions.SAML2ArtifactImpl;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.jaxb.assertion.NameIDType;

/**
 * Creates the SAML 2.0 values that messages are built from: artifacts and NameIDs.
 */
public final class SAML2DataFactory
{
    private static final SAML2DataFactory INSTANCE = new SAML2DataFactory();

    private SAML2DataFactory()
    {
    }

    public static SAML2DataFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * Creates an artifact of type 0x0004 from the issuer's endpoint index, name and a 20-byte
     * message handle.
     *
     * @throws SAML2Exception if a value is out of range
     */
    public SAML2Artifact createSAML2Artifact(int endpointIndex, String issuer, byte[] messageHandle)
            throws SAML2Exception
    {
        return new SAML2ArtifactImpl(endpointIndex, issuer, messageHandle);
    }

    /**
     * Creates a NameID with the given name and no format or qualifiers.
     */
    public SAML2NameID createSAML2NameID(String name)
    {
        return new NameIDType(name);
    }
}
