/*
 * Holds the load times, flags and weights in three hash maps behind the object's own monitor, so
 * every public method is synchronized and no map escapes. Per-slot maps are copied in and out, and
 * restore rebuilds all three maps from the line format that toString writes. A store that goes
 * through toString and restore comes back with the same content, apart from map order.
 */
package com.elvovia.ad.internal.ad;

import com.elvovia.ad.internal.logger.AdLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * AdLoadTimeStore in memory. Its text form has one line per value:
 * "t,campaignId,creativeId,loadTime", "f,campaignId,creativeId,0|1,slotId" and
 * "w,campaignId,creativeId,weight,slotId"; the slot id comes last so it may hold commas.
 */
public final class AdLoadTimeStoreImpl implements AdLoadTimeStore {
    private final AdLogger logger;
    // all guarded by this
    private final Map<AdId, Long> loadTimes = new HashMap<>();
    private final Map<String, Map<AdId, Boolean>> flags = new HashMap<>();
    private final Map<String, Map<AdId, Integer>> weights = new HashMap<>();

    public AdLoadTimeStoreImpl(AdLogger logger) {
        this.logger = logger;
    }

    @Override
    public synchronized Long getLoadTime(AdId adId) {
        return loadTimes.get(adId);
    }

    @Override
    public synchronized void setAdLoadTime(AdId adId, long loadTime) {
        loadTimes.put(adId, loadTime);
    }

    @Override
    public synchronized void update(AdId adId, long loadTime) {
        // Same effect as setAdLoadTime; the nested call re-enters the monitor this thread already
        // holds, which Java allows.
        setAdLoadTime(adId, loadTime);
    }

    @Override
    public synchronized Map<AdId, Boolean> getAdFlags(String slotId) {
        Map<AdId, Boolean> slotFlags = flags.get(slotId);
        // A copy, so a caller editing the result changes nothing here until it calls putAdFlags.
        return slotFlags == null ? null : new HashMap<>(slotFlags);
    }

    @Override
    public synchronized void putAdFlags(String slotId, Map<AdId, Boolean> slotFlags) {
        // The input is copied, so later changes to the caller's map do not leak into the store.
        flags.put(slotId, new HashMap<>(slotFlags));
    }

    @Override
    public synchronized Map<AdId, Integer> getAdWeights(String slotId) {
        Map<AdId, Integer> slotWeights = weights.get(slotId);
        return slotWeights == null ? null : new HashMap<>(slotWeights);
    }

    @Override
    public synchronized void put(String slotId, List<AdLoadTimeEntry> entries) {
        // A fresh map replaces the old one, so ads missing from entries lose their weight; for a
        // duplicate ad id the last entry wins, and an empty list leaves an empty map rather than
        // null.
        Map<AdId, Integer> slotWeights = new HashMap<>();
        for (AdLoadTimeEntry entry : entries) {
            slotWeights.put(entry.adId, entry.weight);
        }
        weights.put(slotId, slotWeights);
    }

    @Override
    public synchronized void retain(Collection<AdId> adIds) {
        // retainAll on the key set removes entries from the backing map itself.
        loadTimes.keySet().retainAll(adIds);
        retainIn(flags, adIds);
        retainIn(weights, adIds);
    }

    private static <V> void retainIn(Map<String, Map<AdId, V>> perSlot, Collection<AdId> adIds) {
        Iterator<Map<AdId, V>> it = perSlot.values().iterator();
        while (it.hasNext()) {
            Map<AdId, V> slotMap = it.next();
            slotMap.keySet().retainAll(adIds);
            // Slots left empty are removed, so getAdFlags and getAdWeights return null for them
            // afterwards instead of an empty map.
            if (slotMap.isEmpty()) {
                it.remove();
            }
        }
    }

    @Override
    public synchronized void restore(String text) {
        // Everything is cleared first, so the text replaces the content entirely; an empty text
        // leaves an empty store, since "" splits into one empty line that is skipped.
        loadTimes.clear();
        flags.clear();
        weights.clear();
        for (String line : text.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            // The limit of 5 keeps any commas in the slot id: "f,1,2,1,a,b" splits into f, 1, 2, 1
            // and slot "a,b".
            String[] parts = line.split(",", 5);
            try {
                AdId adId = new AdId(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                // The part count must fit the kind: "t,1,2,3" loads, while "t,1,2,3,x" has five
                // parts and is skipped.
                if (parts[0].equals("t") && parts.length == 4) {
                    loadTimes.put(adId, Long.parseLong(parts[3]));
                } else if (parts[0].equals("f") && parts.length == 5) {
                    // Only "1" reads as true; "0" or any other text becomes false rather than
                    // failing.
                    slotMap(flags, parts[4]).put(adId, parts[3].equals("1"));
                } else if (parts[0].equals("w") && parts.length == 5) {
                    slotMap(weights, parts[4]).put(adId, Integer.parseInt(parts[3]));
                } else {
                    logger.log("skipped load time line: " + line);
                }
            } catch (RuntimeException e) {
                // a malformed line is skipped; the others are kept
                logger.log("skipped load time line: " + line);
            }
        }
    }

    /**
     * Creates the slot's inner map on first use, so restore adds values without checking for the
     * slot first.
     */
    private static <V> Map<AdId, V> slotMap(Map<String, Map<AdId, V>> perSlot, String slotId) {
        Map<AdId, V> slotMap = perSlot.get(slotId);
        if (slotMap == null) {
            slotMap = new HashMap<>();
            perSlot.put(slotId, slotMap);
        }
        return slotMap;
    }

    @Override
    public synchronized String toString() {
        // Lines come out in hash map order, each ended by a newline; an empty store gives an empty
        // string.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<AdId, Long> e : loadTimes.entrySet()) {
            sb.append("t,").append(e.getKey().campaignId).append(',').append(e.getKey().creativeId)
                    .append(',').append(e.getValue()).append('\n');
        }
        for (Map.Entry<String, Map<AdId, Boolean>> slot : flags.entrySet()) {
            for (Map.Entry<AdId, Boolean> e : slot.getValue().entrySet()) {
                sb.append("f,").append(e.getKey().campaignId).append(',').append(e.getKey().creativeId)
                        .append(',').append(e.getValue() ? '1' : '0').append(',').append(slot.getKey())
                        .append('\n');
            }
        }
        for (Map.Entry<String, Map<AdId, Integer>> slot : weights.entrySet()) {
            for (Map.Entry<AdId, Integer> e : slot.getValue().entrySet()) {
                sb.append("w,").append(e.getKey().campaignId).append(',').append(e.getKey().creativeId)
                        .append(',').append(e.getValue()).append(',').append(slot.getKey()).append('\n');
            }
        }
        return sb.toString();
    }
}
