/*
 * Keeps ads in memory under adsLock and connects them to storage, resource downloads and play
 * sessions. addAd registers an ad's resources and schedules a preload before listing the ad.
 * selectAd draws one ad at random, weighted per slot, among listed ads that have enough buffer and
 * pass the slot checks. checkAndShowAd lets an AdRequester choose a fresh ad or a cached one. A
 * deleted or unreadable resource file drops every listed ad that uses it, and per-slot flags and
 * weights live in adStateStore.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdLoadChecker;
import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.AdLoadTimeStore;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad_check.AdCheckCallback;
import com.elvovia.ad.internal.ad_check.AdCheckResult;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.MediaSlotConfig;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.LoadRequirement;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.PreloadRequirement;
import com.elvovia.ad.internal.resource_download.resource_requirement_type.ResourceRequirement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class DefaultAdCache implements AdCache {
    private static final String TAG = AdCache.class.toString();

    private final AdFileStore adStore;
    private final AssetCache adStatusChecker;
    private final ListenerRegistry adRegistry;
    private final PlayerRegistry adSessionTracker;
    private final AdLoadChecker adLoadChecker;
    private final TaskQueue taskQueue;
    /**
     * Shared holders passed in through the constructor. This class only reads mediaConfigRef and
     * writes currentDeRef only in setAdConfig.
     */
    private final AtomicReference<MediaConfig> mediaConfigRef;
    private final AtomicReference<DeliveryConfig> currentDeRef;
    private final AdLoadTimeStore adStateStore;
    private final ResourceScheduler resourceDownloader;
    private final Random random;

    /**
     * Every read or write of ads holds this lock, either directly or through copyAds.
     */
    private final Object adsLock = new Object();
    /**
     * Can hold several Ad objects with one AdId, because addAd does not check for duplicates.
     */
    private final List<Ad> ads = new ArrayList<>();
    /**
     * Taken by selectAd before adsLock, and setAdFlag locks this last, so the lock order is
     * cacheLock, then adsLock, then this.
     */
    private final Object cacheLock = new Object();
    /**
     * Several requestRefresh calls before one consume count as a single request.
     */
    private final AtomicBoolean refreshRequested = new AtomicBoolean(false);

    DefaultAdCache(AdFileStore adStore,
                   AssetCache adStatusChecker,
                   ListenerRegistry adRegistry,
                   PlayerRegistry adSessionTracker,
                   AdLoadChecker adLoadChecker,
                   TaskQueue taskQueue,
                   AtomicReference<MediaConfig> mediaConfigRef,
                   AtomicReference<DeliveryConfig> currentDeRef,
                   AdLoadTimeStore adStateStore,
                   ResourceScheduler resourceDownloader,
                   Random random) {
        this.adStore = adStore;
        this.adStatusChecker = adStatusChecker;
        this.adRegistry = adRegistry;
        this.adSessionTracker = adSessionTracker;
        this.adLoadChecker = adLoadChecker;
        this.taskQueue = taskQueue;
        this.mediaConfigRef = mediaConfigRef;
        this.currentDeRef = currentDeRef;
        this.adStateStore = adStateStore;
        this.resourceDownloader = resourceDownloader;
        this.random = random;
    }

    /**
     * The save runs as a queued task whose result is the store's success flag. currentDeRef is set
     * without looking at that result, so getAdConfig returns the new config whether or not the
     * save succeeds.
     */
    @Override
    public final void setAdConfig(final DeliveryConfig deliveryConfig) {
        taskQueue.enqueue(new BackgroundTask(BackgroundTask.TaskType.SAVE_DELIVERY_CONFIG) {
            @Override
            final boolean perform() throws Exception {
                LoadResult storeResult = adStore.saveUserConfig(deliveryConfig);
                return storeResult.success;
            }
        });
        taskQueue.process();
        currentDeRef.set(deliveryConfig);
    }

    @Override
    public final void onResourceDeleted(CachedFile cachedFile) {
        List<AdId> toBeRemoved = new ArrayList<>();
        // Ids are collected first and removed afterwards, because removing while iterating ads
        // would throw ConcurrentModificationException. The break lists an ad once even if several
        // of its resources match. A copy taken under adsLock is read, as other threads change ads.
        for (Ad ad : copyAds()) {
            for (AdResource adResource : ad.resources) {
                if (adResource.cacheKey.equals(cachedFile.cacheKey)) {
                    toBeRemoved.add(ad.adId);
                    break;
                }
            }
        }

        // removeAd also deletes each removed ad's stored response through adStore.
        for (AdId adId : toBeRemoved) {
            removeAd(adId);
        }
    }

    @Override
    public final void onInaccessibleResourceFound(Ad ad, CachedFile cachedFile, ErrorCode errorCode) {
        // Treated as a deletion, so every listed ad that uses the file is removed, not only the ad
        // passed in.
        onResourceDeleted(cachedFile);
    }

    @Override
    public final boolean isAdFlagged(@NonNull String slotId, @NonNull AdId adId) {
        // A slot with no flag map, or an ad missing from it, counts as not flagged. selectAd sets
        // the flag to false when it picks the ad, and a SHOW_CACHED_AD answer sets it to true.
        Map<AdId, Boolean> flagMap = adStateStore.getAdFlags(slotId);
        if (flagMap != null && flagMap.containsKey(adId)) {
            return flagMap.get(adId);
        } else {
            return false;
        }
    }

    @Override
    @Nullable
    public final DeliveryConfig getAdConfig() {
        return currentDeRef.get();
    }

    @Override
    public final void removeAd(AdId adId) {
        // Every listed ad with this id is removed, duplicates included, and an unknown id removes
        // nothing. Stored responses are deleted after adsLock is released, so the adStore calls do
        // not run under the lock.
        List<Ad> toBeRemoved = new ArrayList<>();
        synchronized (adsLock) {
            for (Ad ad : ads) {
                if (ad.adId.equals(adId)) {
                    toBeRemoved.add(ad);
                }
            }
            this.ads.removeAll(toBeRemoved);
        }

        for (Ad ad : toBeRemoved) {
            adStore.deleteResponse(ad);
        }
    }

    @Override
    @Nullable
    public final MediaConfig getMediaConfig() {
        return mediaConfigRef.get();
    }

    @Override
    public final void requestRefresh() {
        refreshRequested.set(true);
    }

    @Override
    public final boolean consumeRefreshRequest() {
        // getAndSet reads and clears in one atomic step, so if two threads consume at once, only
        // one of them sees true.
        return refreshRequested.getAndSet(false);
    }

    @Override
    public final void keepAdForever(AdId adId) {
        // Set a sufficiently distant future (2100-01-01 UTC)
        adStateStore.setAdLoadTime(adId, 4102444800000L);
    }

    /**
     * Resources are entered and the preload is scheduled before the ad is listed, so the asset
     * cache knows them before selectAd can see the ad. Adding the same ad twice lists it twice.
     */
    @Override
    public final void addAd(final Ad ad) {
        registerAndDownload(ad, new PreloadRequirement());
        synchronized (adsLock) {
            ads.add(ad);
        }
    }

    @Override
    @NonNull
    public final Result<Ad> selectAd(AdRequestId adRequestId) {
        // One timestamp serves the whole pass, so every ad is judged against the same moment.
        final long current = System.currentTimeMillis();
        final MediaConfig mediaConfig = mediaConfigRef.get();
        // A non-null code rejects the request before any lock is taken or any ad is examined.
        final ErrorCode err = adLoadChecker.checkSlot(adRequestId.slotId, adRequestId.format, mediaConfig);
        if (err != null) {
            return Result.createError(err);
        }
        final ArrayList<Ad> selectedAds = new ArrayList<>();

        synchronized (cacheLock) {
            // With no weight map for the slot, every ready ad weighs 1 and the draw is uniform.
            final Map<AdId, Integer> adWeights = adStateStore.getAdWeights(adRequestId.slotId);
            synchronized (adsLock) {
                final Collection<Ad> adCollection = getReadyAds();
                // Sized for all ready ads, but only the first numSelectableAds entries are filled.
                // Entry i holds the summed weight of the candidates before candidate i.
                final double[] cumulativeWeights = new double[adCollection.size()];
                double totalWeight = 0.0;

                int numSelectableAds = 0;
                for (Ad ad : adCollection) {
                    final int weight;
                    if (adWeights == null) {
                        weight = 1;
                    } else {
                        if (adWeights.get(ad.adId) != null) {
                            weight = adWeights.get(ad.adId);
                        } else {
                            // ads missing from the slot's weights are not selected
                            weight = 0;
                        }
                    }

                    if (weight <= 0) {
                        continue;
                    }

                    // skip ads that cannot be shown in this slot now
                    if (!adLoadChecker.isAdSelectable(ad, adRequestId.slotId,
                            adRequestId.format, current)) {
                        continue;
                    }

                    cumulativeWeights[numSelectableAds] = totalWeight;
                    selectedAds.add(ad);
                    totalWeight += weight;
                    ++numSelectableAds;
                }

                if (numSelectableAds <= 0) {
                    return Result.createError(ErrorCode.NO_CACHED_AD);
                }
                // Example: ready ads A, B and C weigh 2, 0 and 3. B is skipped, so
                // cumulativeWeights starts [0, 2] and totalWeight is 5. A draw of 1.4 falls in [0,
                // 2) and picks A. A draw of 3.7 matches no pair, so the fallback picks C, whose
                // range is [2, 5).
                double randomNumber = random.nextDouble() * totalWeight;
                // fall back to the last candidate
                int selectedIndex = numSelectableAds - 1;
                // Only consecutive pairs are compared, so the last candidate's range, from its
                // start up to totalWeight, is left to the fallback.
                for (int i = 0; i < numSelectableAds - 1; ++i) {
                    if (cumulativeWeights[i] <= randomNumber && randomNumber < cumulativeWeights[i + 1]) {
                        selectedIndex = i;
                        break;
                    }
                }
                final Ad ad = selectedAds.get(selectedIndex);
                // Picking the ad clears its flag for this slot. setAdFlag locks this while
                // cacheLock and adsLock are still held.
                setAdFlag(adRequestId.slotId, ad.adId, false);
                return Result.createSuccess(ad);
            }
        }
    }

    @Override
    public final void requestAd(final AdRequestId adRequestId, final LoadListener adCallback) {
        // The result and the callback both happen on the calling thread. On success, the session
        // is registered with adSessionTracker before the listener receives it.
        Result<Ad> adResult = selectAd(adRequestId);
        if (adResult.success) {
            AdHolder2 adSession = createAdSession(adResult.value, adRequestId.format);
            adCallback.onSuccess(adSession);
        } else {
            adCallback.onError(adResult.error);
        }
    }

    @Override
    public final void checkAndShowAd(final AdRequester adCheckClient,
                                     final AdRequestId adRequestId, final LoadListener adCallback) {
        if (mediaConfigRef.get() == null) {
            adCallback.onError(ErrorCode.AD_CHECK_ERROR_MEDIA_CONFIG_NOT_FOUND);
            return;
        }

        MediaConfig mediaConfig = mediaConfigRef.get();

        MediaSlotConfig mediaSlotConfig = null;
        for (MediaSlotConfig slotConfig : mediaConfig.slotConfigs) {
            if (slotConfig.slotId.equals(adRequestId.slotId)) {
                mediaSlotConfig = slotConfig;
                break;
            }
        }
        if (mediaSlotConfig == null) {
            adCallback.onError(ErrorCode.AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND);
            return;
        }
        // When checking is off for the slot, the weighted path through requestAd answers instead.
        if (!mediaSlotConfig.adCheckEnabled) {
            requestAd(adRequestId, adCallback);
            return;
        }

        // Every listed ad is offered, not only those with enough buffer. The copy is taken under
        // adsLock, so the loop runs without holding it.
        List<Ad> candidateAdList = copyAds();
        List<AdCheckItem> adCheckItemList = new ArrayList<>();
        for (Ad ad: candidateAdList) {
            final BufferLevel adCheckStatus;
            // The tests run in this order, and the first one that passes decides the level.
            if (adStatusChecker.allFullyCached(ad)) {
                adCheckStatus = BufferLevel.COMPLETE;
            } else if (adStatusChecker.hasEnoughBuffer(ad)) {
                adCheckStatus = BufferLevel.ENOUGH;
            } else {
                adCheckStatus = BufferLevel.INSUFFICIENT;
            }
            AdCheckItem adCheckItem = new AdCheckItem(ad, adCheckStatus);
            adCheckItemList.add(adCheckItem);
        }

        // The decision arrives through this callback, possibly later. Each case below ends in one
        // onSuccess or onError on adCallback.
        adCheckClient.checkAds(
                adRequestId, adCheckItemList, new AdCheckCallback() {
                    @Override
                    public final void onResult(@NonNull AdCheckResult adsCheckResult) {
                        switch (adsCheckResult.action) {
                            case SHOW_NEW_AD:
                                Ad newAd = adsCheckResult.ad;
                                if (!adLoadChecker.isAdUsable(
                                        newAd,
                                        adRequestId.slotId, adRequestId.format)) {
                                    adCallback.onError(ErrorCode.AD_CHECK_ERROR_SELECTED_FRESH_AD_CANNOT_BE_LOADED);
                                    return;
                                }
                                // Its resources are registered and loaded with LoadRequirement,
                                // but the ad is not added to ads, so selectAd and getCachedAdIds
                                // never see it.
                                registerAndDownload(newAd, new LoadRequirement());
                                adCallback.onSuccess(createAdSession(newAd, adRequestId.format));
                                break;
                            case SHOW_CACHED_AD:
                                AdId adId = adsCheckResult.adId;
                                Ad ad = null;
                                // The flag is set before the lookup, so it stays true even when
                                // the ad turns out to be missing.
                                setAdFlag(adRequestId.slotId, adId, true);
                                synchronized (adsLock) {
                                    // There is no break, so if several listed ads share the id,
                                    // the last one is used.
                                    for (Ad originAd : ads) {
                                        if (adId.equals(originAd.adId)) {
                                            ad = originAd;
                                        }
                                    }
                                }
                                if (ad == null) {
                                    adCallback.onError(ErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_NOT_FOUND);
                                    return;
                                }

                                // asserting ad is ready for user without waiting any more.
                                if (!adLoadChecker.isAdUsable(ad, adRequestId.slotId, adRequestId.format)) {
                                    adCallback.onError(ErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_CANNOT_BE_LOADED);
                                    return;
                                }
                                adCallback.onSuccess(createAdSession(ad, adRequestId.format));
                                break;
                            case NOT_SHOW:
                                adCallback.onError(ErrorCode.AD_CHECK_ERROR_AD_CHECK_SERVER_RESPONDS_NOT_TO_SHOW_AD);
                                break;
                        }
                    }

                    @Override
                    public final void onError(ErrorCode errorCode) {
                        adCallback.onError(errorCode);
                    }
                });

    }


    private AdHolder2 createAdSession(final Ad ad, final FiveAdFormat format) {
        AdHolder2 holder = new AdHolder2(ad, format);
        this.adSessionTracker.addPlayer(holder);
        return holder;
    }

    // registers the ad's resources and schedules their download
    private void registerAndDownload(final Ad ad, ResourceRequirement resourceRequirement) {
        // Resources are entered first, then the ad is registered, then its download is scheduled,
        // with this cache, a ResourceListener, passed to the scheduler. The requirement is a
        // preload for addAd and a load for a fresh ad chosen by the check.
        for (AdResource adResource : ad.resources) {
            adStatusChecker.putEntry(adResource);
        }

        adRegistry.register(ad);

        resourceDownloader.loadAd(ad, this, resourceRequirement);
    }

    /**
     * Reads ads directly, so the caller must hold adsLock; only selectAd calls it. Ready means
     * enough buffer, not fully cached.
     */
    private List<Ad> getReadyAds() {
        List<Ad> targets = new ArrayList<>();
        for (final Ad ad : ads) {
            if (this.adStatusChecker.hasEnoughBuffer(ad)) {
                targets.add(ad);
            }
        }

        return targets;
    }

    /**
     * Read-modify-write of the whole slot map. A new map is created when the slot has none, and
     * the result is always stored back. Synchronized, so two updates of one slot do not overwrite
     * each other.
     */
    private synchronized void setAdFlag(String slotId, AdId adId, Boolean overwritten) {
        Map<AdId, Boolean> flagMap = adStateStore.getAdFlags(slotId);
        if (flagMap == null) {
            flagMap = new HashMap<>();
        }
        flagMap.put(adId, overwritten);
        adStateStore.putAdFlags(slotId, flagMap);
    }

    /**
     * A copy of the ads list, taken under adsLock.
     */
    private List<Ad> copyAds() {
        synchronized (adsLock) {
            return new ArrayList<>(ads);
        }
    }

    @Override
    public final Collection<AdId> getCachedAdIds() {
        // Being a set, it collapses duplicate ads into one id. It is built under adsLock and
        // returned as a new collection that the caller can iterate without locking.
        Set<AdId> ret = new HashSet<>();
        synchronized (adsLock) {
            for (Ad ad : ads) {
                ret.add(ad.adId);
            }
        }

        return ret;
    }
}
