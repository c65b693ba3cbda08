package com.sap.security.saml2.commons.ljsadapters;

import com.sap.security.saml2.commons.interfaces.services.ArtifactRecord;
import com.sap.security.saml2.commons.interfaces.services.ArtifactStorage;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The lightweight server's artifact storage: the mappings live in memory, keyed by artifact value.
 * Mappings past their validity are dropped when a new artifact is issued; until then a lookup
 * still finds them, so the caller can tell an expired artifact from a missing one. A mapping found
 * for its issuer and recipient is dropped, so an artifact resolves once.
 */
public class ArtifactStorageLJSAdapter implements ArtifactStorage
{
    private final Map<String, ArtifactRecord> records = new ConcurrentHashMap<String, ArtifactRecord>();

    public void init()
    {
    }

    public void destroy()
    {
        records.clear();
    }

    public boolean issueArtifact(String artifactValue, String saml2Token, String issuer, String recipient,
            long validity)
    {
        long now = System.currentTimeMillis();
        for (Iterator<ArtifactRecord> i = records.values().iterator(); i.hasNext();) {
            if (i.next().validity < now) {
                i.remove();
            }
        }
        ArtifactRecord record = new ArtifactRecord();
        record.saml2Token = saml2Token;
        record.issuer = issuer;
        record.recipient = recipient;
        record.validity = validity;
        return records.putIfAbsent(artifactValue, record) == null;
    }

    /**
     * The status is 1 for an unknown artifact; otherwise 2 is added for another issuer and 4 for
     * another recipient, so 0 means found for both.
     */
    public ArtifactRecord resolveArtifact(String artifactValue, String issuer, String recipient)
    {
        ArtifactRecord stored = records.get(artifactValue);
        ArtifactRecord result = new ArtifactRecord();
        if (stored == null) {
            result.resolveStatus = 1;
            return result;
        }
        result.issuer = stored.issuer;
        result.recipient = stored.recipient;
        result.validity = stored.validity;
        result.saml2Token = stored.saml2Token;
        if (!stored.issuer.equals(issuer)) {
            result.resolveStatus |= 2;
        }
        if (!stored.recipient.equals(recipient)) {
            result.resolveStatus |= 4;
        }
        if (result.resolveStatus == 0) {
            records.remove(artifactValue, stored);
        }
        return result;
    }
}
