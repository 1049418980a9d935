/*
 * Deletes stored files that no listener-registry entry still refers to. removeStaleEntries
 * compares the given storage names with the names of the files the registry collects. For each
 * unmatched name, it drops the name's stream entries from the asset cache and then deletes the
 * file and its marker from storage.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.CachedFile;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

final class StaleFileRemover {

    final void removeStaleEntries(Collection<String> storageNames) {
        final Collection<CachedFile> cachedFiles = this.adRepository.collectFiles();
        final Set<String> names = new HashSet<>();
        for (CachedFile e : cachedFiles) {
            names.add(e.getName());
        }

        // Stale names are gathered into a set first, so a duplicate storage name is removed only
        // once.
        Set<String> staleEntries = new HashSet<>();
        for (String name : storageNames) {
            if (!names.contains(name)) {
                staleEntries.add(name);
            }
        }

        for (String name : staleEntries) {
            this.assetCache.removeStreamEntries(name);
            this.storage.deleteEntry(name);
        }
    }
    final AdFileStore storage;
    final ListenerRegistry adRepository;
    private final AssetCache assetCache;

    StaleFileRemover(AdFileStore storage, ListenerRegistry adRepository, AssetCache assetCache) {
        this.storage = storage;
        this.adRepository = adRepository;
        this.assetCache = assetCache;
    }
}
