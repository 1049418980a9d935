/*
 * Keeps three kinds of per-ad state: a load time per ad, and per slot a flag and a weight per ad.
 * The getters hand out copies that callers can edit and write back with putAdFlags. retain prunes
 * state for ads no longer present, and toString with restore let the whole content persist as
 * text.
 */
package com.elvovia.ad.internal.ad;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Per-ad load times and per-slot flags and weights, kept across launches. toString() gives the
 * stored text form and restore(String) reads it back.
 */
public interface AdLoadTimeStore {
    /**
     * The time before which the ad must not be loaded again, or null.
     */
    Long getLoadTime(AdId adId);

    void setAdLoadTime(AdId adId, long loadTime);

    /**
     * A server-sent load time for the ad.
     */
    void update(AdId adId, long loadTime);

    /**
     * A copy of the slot's flags, or null when the slot has none.
     */
    Map<AdId, Boolean> getAdFlags(String slotId);

    /**
     * Replaces the slot's whole flag map rather than merging the given flags into it.
     */
    void putAdFlags(String slotId, Map<AdId, Boolean> flags);

    /**
     * A copy of the slot's weights, or null when the server sent none for the slot.
     */
    Map<AdId, Integer> getAdWeights(String slotId);

    /**
     * Replaces the slot's weights with the server's entries.
     */
    void put(String slotId, List<AdLoadTimeEntry> entries);

    /**
     * Drops everything kept for ads not in adIds.
     */
    void retain(Collection<AdId> adIds);

    /**
     * Replaces the whole content with the one in text, as written by toString().
     */
    void restore(String text);
}
