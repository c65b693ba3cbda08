/*
 * Records consumed assertions in a HashMap guarded by the instance lock. Each entry maps an
 * issuer-and-ID key to its expiry in epoch milliseconds. Every store first purges expired entries
 * and then adds the key only if it is absent, so a replay within its validity gets false.
 */
package com.sap.security.saml2.commons.ljsadapters;

import com.sap.security.saml2.commons.interfaces.services.ConsumedAssertionStorage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The lightweight server's consumed-assertion storage: in memory, keyed by issuer and assertion
 * ID, with expired entries dropped.
 */
public class ConsumedAssertionStorageLJSAdapter implements ConsumedAssertionStorage
{
    private final Map<String, Long> consumed = new HashMap<String, Long>();

    public synchronized void init()
    {
        consumed.clear();
    }

    public synchronized void destroy()
    {
        consumed.clear();
    }

    public synchronized boolean storeAssertion(String assertionId, String issuer, long validity)
    {
        long now = System.currentTimeMillis();
        // An entry whose expiry is at or before now is removed here, so its issuer and ID can be
        // stored again afterwards.
        for (Iterator<Long> expiries = consumed.values().iterator(); expiries.hasNext();) {
            if (expiries.next().longValue() <= now) {
                expiries.remove();
            }
        }
        // The newline keeps pairs apart: issuer "a" with ID "bc" gives "a\nbc", while issuer "ab"
        // with ID "c" gives "ab\nc".
        String key = issuer + "\n" + assertionId;
        if (consumed.containsKey(key)) {
            return false;
        }
        consumed.put(key, Long.valueOf(validity));
        return true;
    }
}
