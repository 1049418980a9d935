/*
 * Builds a request id from app prefix, slot, current time and a random number, and derives from it
 * a hashed cache key computed once.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.AdIdentity;
import com.elvovia.ad.internal.HashUtil;

final class AdRequestId {

    private final String requestId;
    final String slotId;
    final FiveAdFormat format;
    private final Object lock = new Object();
    private String cachedKey = null;

    /**
     * The first call fixes the key, and later calls ignore their identity argument; a null hash
     * falls back to a fixed string.
     */
    final String getCacheKey(final AdIdentity adIdentity) {
        synchronized (lock) {
            if (cachedKey == null) {
                final String hashResult = HashUtil.hash(adIdentity.adId + "-" + requestId);
                cachedKey = hashResult != null ? hashResult : "00000000000000000000000000000000000000000000000";
            }
            return cachedKey;
        }
    }


    AdRequestId(final String requestId, final String slotId, final FiveAdFormat format) {
        this.requestId = requestId;
        this.slotId = slotId;
        this.format = format;
    }

    static AdRequestId create(
            final String applicationPrefix,
            final String slotId,
            final FiveAdFormat format
    ){
        // E.g. prefix "app", slot "s1", time 12345 and random 0.5 give "app-s1-12345-500000"; the
        // random part ranges from 0 to 999999.
        return new AdRequestId(
                applicationPrefix + "-" +
                slotId + "-" +
                System.currentTimeMillis() + "-" +
                (int) (Math.random() * 1000.0 * 1000.0),
                slotId,
                format
        );
    }
}
