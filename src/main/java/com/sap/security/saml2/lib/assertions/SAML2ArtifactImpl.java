/*
 * Parses and builds a fixed 44-byte SAML 2.0 artifact and keeps both its Base64 text and its four
 * byte fields. The decoding constructor takes Base64 text, checks its length and type code, and
 * cuts it into type, endpoint index, source ID and message handle. The building constructor checks
 * its arguments, hashes the issuer name into the source ID, and packs the four fields back into
 * Base64. The getters return the stored fields, and getEndpointIndex turns the two index bytes
 * back into an int.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.tc.logging.Location;

public class SAML2ArtifactImpl implements SAML2Artifact
{
	private static final Location LOCATION = Location.getLocation(SAML2ArtifactImpl.class);

    /**
     * First byte of the only accepted type code 0x0004; both constructors use it, one to check and
     * one to write.
     */
    private static final byte ARTIFACT_TYPE_CODE_BYTE_1 = 0x00;

    private static final byte ARTIFACT_TYPE_CODE_BYTE_2 = 0x04;

    /**
     * Always two bytes, and always 0x00 0x04 once a constructor has returned.
     */
    private byte[] type;

    /**
     * Endpoint index as two big-endian unsigned bytes, so it covers 0 to 65535.
     */
    private byte[] endpointIndex;

    /**
     * Twenty bytes: either cut from a decoded artifact or the SHA-1 hash of the issuer name.
     */
    private byte[] sourceId;

    private byte[] messageHandle;

    /**
     * Base64 form of all 44 bytes, returned by both getValue and toString.
     */
    private String artifactValue;

    /**
     * Decoding constructor: decodes the text, rejects it unless it is exactly 44 bytes with type
     * 0x0004, then splits it into the four fields.
     */
    public SAML2ArtifactImpl(String base64EncodedArtifact) throws SAML2Exception
    {
    	final String SIGNATURE = "SAML2ArtifactImpl(String)";
    	LOCATION.entering(SIGNATURE, new Object[] {base64EncodedArtifact});
        this.artifactValue = base64EncodedArtifact;

        byte[] bytes = SAML2Utils.decodeBase64(artifactValue);

        // check validity for given Base64 encoded Artifact
        if (bytes == null || bytes.length != 44)
        {
            throw new SAML2Exception("Unsupported artifact. "
            		+ "Should be Base64 encoded 44 byte sequence. Artifact: " + base64EncodedArtifact);
        }

        // Layout is type at bytes 0-1, endpoint index at 2-3, source ID at 4-23 and message handle
        // at 24-43, so 2 + 2 + 20 + 20 = 44 bytes.
        this.type = extractBytes(bytes, 0, 2);

        // The type must be checked before the other fields are cut, so an artifact with the right
        // length but the wrong type fails here with its code shown in hex.
        if (type[0] != ARTIFACT_TYPE_CODE_BYTE_1 || type[1] != ARTIFACT_TYPE_CODE_BYTE_2)
        {
            throw new SAML2Exception("Unsupported artifact type. "
            		+ "Should be 0x0004. Artifact type: " + String.format("0x%02X%02X", type[0], type[1]));
        }

        this.endpointIndex = extractBytes(bytes, 2, 2);
        this.sourceId = extractBytes(bytes, 4, 20);
        this.messageHandle = extractBytes(bytes, 24, 20);
        LOCATION.exiting(SIGNATURE);
    }

    /**
     * Building constructor: checks each argument, derives the source ID from the issuer name, then
     * encodes the 44-byte value so that getValue works right away.
     */
    public SAML2ArtifactImpl(int endpointIndex, String issuerName, byte[] messageHandle) throws SAML2Exception
    {
    	final String SIGNATURE = "SAML2ArtifactImpl(int, String, byte[])";
    	if (LOCATION.bePath()) {
    		LOCATION.entering(SIGNATURE, new Object[] {endpointIndex, issuerName, messageHandle});
    	}
        // The index must fit the two unsigned bytes of the artifact; for example 65536 would need
        // a third byte and is rejected.
        if (endpointIndex < 0 || endpointIndex > 65535)
        {
            throw new SAML2Exception("Invalid Endpoint Index argument value range. "
            		+ "Should be between 0 and 65535");
        }

        if (issuerName == null || issuerName.length() < 1)
        {
            throw new SAML2Exception("Invalide issuer name: \"" + issuerName + "\"");
        }

        if (messageHandle == null || messageHandle.length != 20)
        {
            throw new SAML2Exception("Invalid message handle. Should be array of 20 bytes.");
        }

        type = new byte[] {ARTIFACT_TYPE_CODE_BYTE_1, ARTIFACT_TYPE_CODE_BYTE_2};

        this.endpointIndex = convertIntToTwoBytes(endpointIndex);
        // SHA-1 gives 20 bytes, which is exactly the size of the source ID slot that
        // convertToEncodedArtifactValue copies.
        this.sourceId = SAML2Utils.calculateSha1Hash(issuerName);
        this.messageHandle = messageHandle;
        // type must be set before this call, because the packing step copies it into the first two
        // bytes.
        artifactValue = convertToEncodedArtifactValue(type,
                this.endpointIndex, sourceId, messageHandle);
        LOCATION.exiting(SIGNATURE);
    }

    public int getEndpointIndex()
    {
        return convertTwoBytesToInt(endpointIndex);
    }

    public byte[] getMessageHandle()
    {
        return messageHandle;
    }

    public byte[] getSourceID()
    {
        return sourceId;
    }

    public byte[] getTypeCode()
    {
        return type;
    }

    public String getValue()
    {
        return artifactValue;
    }

    public String toString()
    {
        return artifactValue;
    }

    private int convertTwoBytesToInt(byte[] bytes)
    {
        // Masking each byte with 0xFF stops sign extension, so for bytes 0x01 0xF4 the result is
        // 256 + 244 = 500; without the mask 0xF4 would count as -12.
        return ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
    }

    private byte[] convertIntToTwoBytes(int value) throws SAML2Exception
    {
        // The unsigned shift puts the high byte first, so 500 becomes 0x01 0xF4; only the low 16
        // bits are kept, which the range check in the constructor allows.
        return new byte[] { (byte) (value >>> 8), (byte) value };
    }

    private String convertToEncodedArtifactValue(byte[] type, byte[] endpointIndex,
            byte[] sourceId, byte[] messageHandle) throws SAML2Exception
    {
        // Same offsets that the decoding constructor reads, so decoding getValue() gives back the
        // same four fields.
        byte[] artifactArray = new byte[44];

        System.arraycopy(type, 0, artifactArray, 0, 2);
        System.arraycopy(endpointIndex, 0, artifactArray, 2, 2);
        System.arraycopy(sourceId, 0, artifactArray, 4, 20);
        System.arraycopy(messageHandle, 0, artifactArray, 24, 20);

        return SAML2Utils.encodeBase64(artifactArray);
    }

    private byte[] extractBytes(byte[] source, int beginIndex, int count) throws SAML2Exception
    {
        // Guards against reading past the end of the source; with a 44-byte input, every offset
        // and count used in the constructor passes.
        if (source == null || (beginIndex + count) > source.length) {
            throw new SAML2Exception("Invalid arguments");
        }
        byte[] result = new byte[count];
        for (int i = 0; i < result.length; i++) {
            result[i] = source[beginIndex + i];
        }
        return result;
    }

}
