/*
 * Keeps one CachedFile per resource URL in two maps, one for preloaded and one for streamed
 * resources, chosen by each resource's preload flag, and answers whether an ad's resources are
 * cached enough to play. Every map access takes the same lock, but the checks that walk an ad's
 * resources lock once per lookup, so an entry added or removed mid-walk may or may not be seen.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AssetCache {
    private final Object lock = new Object();
    // access only inside lock.
    private final Map<String, CachedFile> preloadEntries = new HashMap<>();
    private final Map<String, CachedFile> streamEntries = new HashMap<>();

    /**
     * False as soon as a resource lacks an entry or has neither reached requiredBytes nor been
     * fully cached; with 500,000 required and 200,000 downloaded on a partial file it fails. An ad
     * with no resources passes.
     */
    final boolean hasEnoughBuffer(Ad ad) {
        for (AdResource resource : ad.resources) {
            final CachedFile entry = getEntry(resource);
            if (entry == null) {
                return false;
            }
            if(entry.downloadedBytes() < entry.requiredBytes && !entry.isFullyCached()) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private CachedFile getPreloadEntry(@NonNull String url) {
        synchronized (lock) {
            return preloadEntries.get(url);
        }
    }

    @Nullable
    private CachedFile getStreamEntry(@NonNull String url) {
        synchronized (lock) {
            return streamEntries.get(url);
        }
    }

    @Nullable
    final CachedFile getEntry(@Nullable AdResource resource) {
        if (resource == null) {
            return null;
        }
        // The same URL can exist in both maps; the resource's flag decides which one is read.
        if (resource.preload) {
            return getPreloadEntry(resource.url);
        } else {
            return getStreamEntry(resource.url);
        }
    }

    final List<CachedFile> getEntries(Ad ad) {
        List<CachedFile> entries = new ArrayList<>();
        for (AdResource resource : ad.resources) {
            final CachedFile contentEntry = getEntry(resource);
            if (contentEntry != null) {
                entries.add(contentEntry);
            }
        }
        return entries;
    }

    /**
     * 스트리밍 캐시 엔트리를 제거한다.
     */
    final void removeStreamEntries(String adId) {
        // Keys are collected first because removing from a HashMap while iterating its entry set
        // throws ConcurrentModificationException; preload entries are never touched.
        synchronized (lock) {
            // 해당 광고의 스트리밍 엔트리를 지운다.
            List<String> keysToRemove = new ArrayList<>();
            for (Map.Entry<String, CachedFile> ent : streamEntries.entrySet()) {
                if (adId.equals(ent.getValue().getAdId())) {
                    keysToRemove.add(ent.getKey());
                }
            }
            for (String k : keysToRemove) {
                streamEntries.remove(k);
            }
        }
    }

    /**
     * A path is returned only for fully cached files; partial or missing entries give null.
     */
    @Nullable
    final String getCachedPath(@Nullable AdResource resource) {
        if (resource == null) {
            return null;
        }
        CachedFile entry = getEntry(resource);
        if (entry == null) {
            return null;
        }

        if (entry.isFullyCached()) {
            return entry.getPath();
        } else {
            return null;
        }
    }

    /**
     * Stricter than hasEnoughBuffer: every resource must be fully cached, and an empty resource
     * list passes.
     */
    final boolean allFullyCached(Ad ad) {
        for (AdResource resource : ad.resources) {
            final CachedFile entry = getEntry(resource);
            if (entry == null) {
                return false;
            }
            if (!entry.isFullyCached()) {
                return false;
            }
        }
        return true;
    }

    /**
     * An existing entry for the URL is kept, so registering a resource twice does not reset its
     * download progress.
     */
    final void putEntry(AdResource resource) {
        synchronized (lock) {
            Map<String, CachedFile> entryMap = resource.preload ? preloadEntries : streamEntries;
            if (entryMap.get(resource.url) == null) {
                CachedFile entry = new CachedFile(resource.url, resource.preload, resource.requiredBytes);
                entryMap.put(resource.url, entry);
            }
        }
    }
}
