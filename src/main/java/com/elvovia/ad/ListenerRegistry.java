/*
 * For each registered ad, remembers the cached files it used, holding the ad only weakly so the
 * registry can tell when it has been garbage-collected. collectFiles gathers the files of ads
 * still alive, and removeCollected drops the entries whose ads are gone and returns their files.
 * Every access to the entry list goes through one lock.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.Ad;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ListenerRegistry {

    ListenerRegistry(final AssetCache provider_) {
        provider = provider_;
    }

    static final class TrackedEntry {
        TrackedEntry(final WeakReference<Ad> adRef_, final List<CachedFile> files_) {
            adRef = adRef_;
            files = files_;
        }

        final WeakReference<Ad> adRef;
        final List<CachedFile> files;
    }

    final Set<CachedFile> collectFiles() {
        final Set<CachedFile> out = new HashSet<>();
        synchronized (lock) {
            for (final TrackedEntry entry : entries) {
                if (entry.adRef.get() != null) {
                    out.addAll(entry.files);
                }
            }
        }
        return out;
    }

    final void register(final Ad ad) {
        // The file list is fetched once, outside the lock, and never refreshed; registering the
        // same ad twice adds two entries.
        final TrackedEntry newEntry = new TrackedEntry(new WeakReference<Ad>(ad), provider.getEntries(ad));
        synchronized (lock) {
            entries.add(newEntry);
        }
    }

    /**
     * The set is built only from collected entries, so a file also listed by a live ad still
     * appears in it.
     */
    final Set<CachedFile> removeCollected() {
        final Set<CachedFile> out = new HashSet<>();
        final List<TrackedEntry> deleted = new ArrayList<>();
        synchronized (lock) {
            for (final TrackedEntry entry : entries) {
                if (entry.adRef.get() == null) {
                    out.addAll(entry.files);
                    deleted.add(entry);
                }
            }
            entries.removeAll(deleted);
        }
        return out;
    }

    private final AssetCache provider;
    private final Object lock = new Object();
    private final List<TrackedEntry> entries = new ArrayList<>();
}
