/*
 * Keeps download tasks for scheduled ads and reschedules after every change. loadAd returns at
 * once when a requirement is already met; otherwise it registers the listener with a state in the
 * registry. updateTasks then asks the selector which running tasks to stop and which ads to start,
 * and starts a thread for each new task. Task callbacks remove their task, then clear finished
 * registrations or notify listeners of errors, and call updateTasks again, so scheduling is driven
 * by these events.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.RequirementType;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.ResourceRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ResourceScheduler implements FetchCallback {

    @NonNull private final Object lock = new Object();
    @NonNull private final List<FetchTask> tasks = new ArrayList<>(); // synced(lock)

    @NonNull private final AssetCache assetCache;
    @NonNull private final ResourceSelector selector;
    @NonNull private final ResourceFetcher fetcher;
    @NonNull private final PreloadChecker preloadChecker;

    @NonNull private final AdRegistry cache;

    ResourceScheduler(@NonNull final AssetCache assetCache,
                      @NonNull final ResourceSelector selector,
                      @NonNull final ResourceFetcher fetcher,
                      @NonNull final PreloadChecker preloadChecker) {
        this.assetCache = assetCache;
        this.selector = selector;
        this.fetcher = fetcher;
        this.preloadChecker = preloadChecker;
        this.cache = new AdRegistry();
    }

    // loadAdと各コールバックから呼ばれる。
    private void updateTasks() {

        final List<FetchTask> scheduledTasks = new ArrayList<>();

        final ResourceLists resourceLists;

        synchronized (this.lock) {
            final Map<String, AdState> maxStates = cache.getMaxStates();
            final Map<String, Ad> ads = cache.getAds();
            resourceLists = this.selector.select(cache, this.tasks);
            // Tasks the selector returns in items leave the list here and are interrupted once the
            // lock is released.
            tasks.removeAll(resourceLists.items);
            for (final String adKey : resourceLists.names) {
                final Ad ad = ads.get(adKey);
                if (ad == null) {
                    // A selected name with no ad in the registry is skipped.
                    continue;
                }
                final AdState oldState = maxStates.get(adKey);
                // A WARMING_UP state gets MODE_REQUIRED_BYTES, which only needs requiredLength bytes.
                // Every other state gets MODE_WHOLE_FILE, which needs the whole file.
                final int mode = (oldState == AdState.WARMING_UP) ? ModeFlags.MODE_REQUIRED_BYTES : ModeFlags.MODE_WHOLE_FILE;
                final FetchTask fetchTask = new FetchTask(ad, mode, this.assetCache,
                        this.fetcher, this, preloadChecker);
                // The task is listed before its thread starts, so even a fast completion finds it
                // when removing itself.
                tasks.add(fetchTask);
                scheduledTasks.add(fetchTask);
            }
        }
        // forの中で ad読み込みスレッドを起動する。
        // それは lock の外でやった方が安全。
        for (final FetchTask task : resourceLists.items) {
            task.thread.interrupt();
        }
        for (final FetchTask task : scheduledTasks) {
            task.thread.start();
        }
    }

    final void loadAd(@NonNull final Ad ad, @NonNull final ResourceListener listener,
                      @NonNull final ResourceRequirement requirement) {
        // ad requirementが満たされている場合は、即時
        if (preloadChecker.isSatisfied(ad, requirement)) {
            this.cache.remove(ad, listener);
            return;
        }
        // LOAD, PRELOAD and RELOAD register LOADED, PLAY registers PLAYING, WARM_UP registers
        // WARMING_UP, and NONE removes the registration. Any other type registers nothing but
        // still reschedules.
        final int type = requirement.getType();
        if (type == RequirementType.NONE) {
            this.cache.remove(ad, listener);
        } else if (type == RequirementType.LOAD || type == RequirementType.PRELOAD
                || type == RequirementType.RELOAD) {
            this.cache.put(ad, listener, AdState.LOADED);
        } else if (type == RequirementType.PLAY) {
            this.cache.put(ad, listener, AdState.PLAYING);
        } else if (type == RequirementType.WARM_UP) {
            this.cache.put(ad, listener, AdState.WARMING_UP);
        }
        this.updateTasks();
    }

    @Override
    public final void onComplete(final FetchTask fetchTask, final int mode) {

        synchronized (this.lock) {
            // The finished task leaves the list before rescheduling.
            tasks.remove(fetchTask);
        }

        final String adKey = fetchTask.ad.contentParams.getId();
        // The registry lock is taken first and the slot lock inside it.
        synchronized (cache.lock) {
            final AdRegistry.AdSlot slot = cache.slots.get(adKey);
            if (slot != null) {
                final AdRegistry.Key key = new AdRegistry.Key(mode);
                synchronized (slot.lock) {
                    final ArrayList<String> removeRegs = new ArrayList<>();
                    for (final Map.Entry<String, List<AdRegistry.Registration>> entry
                            : slot.entries.entrySet()) {
                        final List<AdRegistry.Registration> regs = entry.getValue();
                        for (int i = 0; i < regs.size(); i++) {
                            final AdState s = regs.get(i).state;
                            // A MODE_WHOLE_FILE completion clears every registration of the ad. A
                            // MODE_REQUIRED_BYTES completion clears only the WARMING_UP ones.
                            if (key.value == ModeFlags.MODE_WHOLE_FILE || s == AdState.WARMING_UP) {
                                // Stepping i back after a removal keeps the index on the element
                                // that moved into the freed position.
                                regs.remove(i);
                                i--;
                            }
                        }
                        // 空のリストはremoveする。
                        if (regs.size() == 0) {
                            // Keys are removed after the loop, because removing from entries while
                            // iterating its entry set would throw ConcurrentModificationException.
                            removeRegs.add(entry.getKey());
                        }
                    }
                    for (final String removeReg : removeRegs) {
                        slot.entries.remove(removeReg);
                    }
                }
                // emptyだったらremoveする。
                if (slot.isEmpty()) {
                    cache.slots.remove(adKey);
                }
            }
        }

        this.updateTasks();
    }

    @Override
    public final void onAdError(final FetchTask fetchTask, final CachedFile errorFile,
                                final ErrorCode errorCode) {

        // Every listener currently registered for the ad is told about the error and its
        // registration dropped before the task is, so updateTasks does not schedule the ad again.
        final List<ResourceListener> listeners = this.cache.getCallbacks(fetchTask.ad);
        for (final ResourceListener listener : listeners) {
            listener.onInaccessibleResourceFound(fetchTask.ad, errorFile, errorCode);
            this.cache.remove(fetchTask.ad, listener);
        }

        synchronized (this.lock) {
            tasks.remove(fetchTask);
        }

        this.updateTasks();
    }

    @Override
    public final void onNetworkError(final FetchTask fetchTask) {

        // A network error drops only the task and keeps every registration, so updateTasks can
        // schedule the ad again.
        synchronized (this.lock) {
            tasks.remove(fetchTask);
        }

        this.updateTasks();
    }
}
