/*
 * Loads and keeps ad delivery state. init restores stored ad responses, media and delivery configs
 * and load-time metadata, starts the viewability tracker, and starts the task queues only when
 * that restore succeeded. Config refreshes, beacons and error reports become background tasks on
 * the request queue, plain URL hits go to the URL queue, and ad checks run on a new thread that
 * answers through a callback. The config task fetches ads for the ids already cached, saves the
 * new config, metadata and displayable ads, then clears stale files. Configs, cache, load-time
 * store and last error are held by reference from the constructor.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdLoadChecker;
import com.elvovia.ad.internal.AdResponse;
import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.AdLoadTimeEntry;
import com.elvovia.ad.internal.ad.AdLoadTimeStore;
import com.elvovia.ad.internal.ad.UserValues;
import com.elvovia.ad.internal.ad.beacon.BeaconLink;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad_check.AdCheckCallback;
import com.elvovia.ad.internal.beacon.BeaconMode;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.ThreadPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

final class AdLoader implements AdRequester {
    /**
     * True until the first config pass that ends without error. That pass cleans up against every
     * stored file name, and later passes use the files of ads no longer held.
     */
    private boolean firstLoad = true;
    private final AdApiClient adBuilder;
    private final AdParser responseParser;
    private final AdFileStore storage;
    private final AdCache adHistory;
    private final AdLoadChecker expiryChecker;
    /**
     * Written from storage in loadConfig and by each successful config fetch; init reads it to
     * decide whether the viewability tracker is enabled.
     */
    private final AtomicReference<MediaConfig> mediaConfig;
    /**
     * Set here only in loadConfig from the stored delivery config; the fetch path never writes it.
     */
    private final AtomicReference<DeliveryConfig> serverConfig;
    private final AdLoadTimeStore loadTimeStore;
    private final DeviceInfo httpClient;
    private final ResourceFetcher requestFactory;
    private final TaskQueue requestQueue;
    /**
     * May be the same queue object as requestQueue, which is why init compares the two before
     * starting this one.
     */
    private final TaskQueue urlQueue;
    private final AssetCache mediaCache;
    private final StaleFileRemover adStore;
    /**
     * Receives STORAGE_ERROR when init's restore fails and the error of each failed config pass;
     * nothing here clears it.
     */
    private final AtomicReference<ErrorCode> lastError;
    private final ThreadPool clock;

    AdLoader(
            AdApiClient adBuilder, AdParser responseParser,
            AdFileStore storage, AdCache adHistory, AdLoadChecker expiryChecker,
            AtomicReference<MediaConfig> mediaConfig, AtomicReference<DeliveryConfig> serverConfig,
            AdLoadTimeStore loadTimeStore,
            DeviceInfo httpClient,
            ResourceFetcher requestFactory,
            TaskQueue requestQueue,
            TaskQueue urlQueue,
            AssetCache mediaCache,
            StaleFileRemover adStore,
            AtomicReference<ErrorCode> lastError,
            ThreadPool clock
            ) {
        this.adBuilder = adBuilder;
        this.responseParser = responseParser;
        this.storage = storage;
        this.adHistory = adHistory;
        this.expiryChecker = expiryChecker;
        this.mediaConfig = mediaConfig;
        this.serverConfig = serverConfig;
        this.loadTimeStore = loadTimeStore;
        this.httpClient = httpClient;
        this.requestFactory = requestFactory;
        this.requestQueue = requestQueue;
        this.urlQueue = urlQueue;
        this.mediaCache = mediaCache;
        this.adStore = adStore;
        this.lastError = lastError;
        this.clock = clock;
    }

    @Override
    public void init(Context context) {
        // Runs synchronously on the caller's thread, and the queues are started only after it
        // returns, so their tasks run after the cache and configs are restored.
        Result result = loadConfig();
        MediaConfig mc = mediaConfig.get();
        // The tracker is enabled only when every link from the media config down to the enabled
        // flag is present; with no media config, for example after a failed restore, it starts
        // disabled.
        boolean moatInitFlag = mc != null && mc.viewabilityConfig != null && mc.viewabilityConfig.moat != null &&
                mc.viewabilityConfig.moat.enabled;
        // Started before the restore result is checked, so it runs even when the restore failed.
        MoatTrackerBridge.start(context, moatInitFlag);
        if (!result.success) {
            // The queues are left unstarted on this path.
            lastError.set(ErrorCode.STORAGE_ERROR);
        } else {
            requestQueue.start();
            // Keeps one shared queue from being started twice when both fields hold the same
            // object.
            if (requestQueue != urlQueue) {
                urlQueue.start();
            }
        }
    }

    @Override
    public void refresh() {
        // The fetch runs later on the request queue; refresh returns at once.
        requestQueue.enqueue(new ConfigRequest());
        requestQueue.schedule();
    }

    /**
     * Runs the restore steps in a fixed order and returns the first failing step's error; later
     * steps don't run, so a failed delivery-config read leaves the media config already set but
     * the load-time store untouched.
     */
    private LoadResult loadConfig() {
        // Taken once so every stored ad is judged against the same instant.
        long currentTime = System.currentTimeMillis();

        Result<?> prepareResult = storage.createCacheDir();
        if (!prepareResult.success) {
            return LoadResult.failure(prepareResult.error);
        }
        Result<?> verifyResult = storage.checkSdkVersion();
        if (!verifyResult.success) {
            return LoadResult.failure(verifyResult.error);
        }
        Result<AdResponse> adsResult = storage.loadResponses();
        if (!adsResult.success) {
            return LoadResult.failure(adsResult.error);
        }
        AdResponse adsWrapper = adsResult.value;
        if (null != adsWrapper.ads) {
            for (Ad ad : adsWrapper.ads) {
                // Ads that are no longer displayable are deleted from storage instead of being
                // cached.
                if (expiryChecker.isDisplayable(ad, currentTime)) {
                    adHistory.addAd(ad);
                } else {
                    storage.deleteResponse(ad);
                }
            }
        }
        Result<String> mediaConfigResult = storage.readMediaConfig();
        if (!mediaConfigResult.success) {
            return LoadResult.failure(mediaConfigResult.error);
        } else {
            // An unparsable media config is ignored: the holder keeps its previous value and the
            // restore carries on.
            try {
                MediaConfig mc = responseParser.parseMediaConfig(mediaConfigResult.value);
                mediaConfig.set(mc);
            } catch (JSONException e) {
            }
        }

        Result<String> deliveryConfigResult = storage.readUserConfig();
        if (!deliveryConfigResult.success) {
            return LoadResult.failure(deliveryConfigResult.error);
        } else {
            DeliveryConfig dc = DeliveryConfig.parse(deliveryConfigResult.value);
            serverConfig.set(dc);
        }

        Result<String> adCacheResult = storage.readMutableMetaData();
        if (!adCacheResult.success) {
            return LoadResult.failure(adCacheResult.error);
        }

        // Restore first, then retain: entries for ad ids not in the cache filled above are
        // dropped, so the ad loop must run before these two calls.
        loadTimeStore.restore(adCacheResult.value);
        loadTimeStore.retain(adHistory.getCachedAdIds());
        return LoadResult.success();
    }

    @Override
    public void sendBeacon(AdHolder2 session, AdRequestId adItem,
                           boolean soundEnabled, long elapsedMs, double ratio,
                           BeaconType beaconType, BeaconMode beaconMode, @Nullable BeaconLink link,
                           @Nullable Map<String, String> parameters) {
        // Copies into a fresh map so adding the redirect entry never changes the caller's map; a
        // null map gives an empty one.
        Map<String, String> newParameters = new HashMap<>();
        if (null != parameters) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                newParameters.put(entry.getKey(), entry.getValue());
            }
        }
        // Only REDIRECT adds an entry; every other type sends the parameters unchanged.
        switch (beaconType) {
            case REDIRECT:
                newParameters.put("bc", "1");
                break;
        }
        // The flag is read now, when the beacon is queued, not when it is sent.
        boolean enabled = adHistory.isAdFlagged(adItem.slotId, session.ad.adId);
        requestQueue.enqueue(new BeaconRequest(session, adItem, beaconType, beaconMode, soundEnabled, elapsedMs, ratio, enabled, link, newParameters));
        requestQueue.schedule();
    }

    @Override
    public void sendReport(@Nullable final AdRequestId adItem, @Nullable final String slotId, final ErrorCode error,
                          @Nullable final String message,
                          @Nullable final Ad loadedAd, @Nullable final FiveAdFormat adFormat,
                          @Nullable final Long impressionTime, @Nullable final Boolean soundEnabled,
                          final int position) {
        requestQueue.enqueue(
                new BackgroundTask(BackgroundTask.TaskType.REPORT) {
                    @Override
                    boolean perform() throws Exception {
                        // Stays null unless both slot id and ad are given; unlike sendBeacon, the
                        // flag is read when the task runs, not when it is queued.
                        Boolean enabled = null;
                        if (null != slotId && null != loadedAd) {
                            enabled = adHistory.isAdFlagged(slotId, loadedAd.adId);
                        }
                        String url = adBuilder.buildReportUrl(adItem, slotId, error, loadedAd, adFormat,
                                impressionTime, position, enabled);
                        // When message is null, string concatenation sends the text "null".
                        ContentBody result = httpClient.request(url, "" + message);
                        // Counts as done only for a complete response with status exactly 200; any
                        // other status reports failure to the queue.
                        return result.complete && result.code == 200;
                    }
                }
        );
        requestQueue.schedule();
    }

    @Override
    public void checkAds(final AdRequestId adItem, final List<AdCheckItem> candidates, final AdCheckCallback adCheckCallback) {
        // A new thread per call instead of a queue, so the callback is invoked from that thread
        // and checks don't wait on each other.
        Thread adCheckThread = new Thread(
                new SafeTask() {
                    @Override
                    void execute() {
                        String url = adBuilder.buildAdCheckUrl(adItem, candidates);
                        ContentBody result = httpClient.request(url);
                        // Checks run in this order: no complete response, 403, any 5xx, any other
                        // 4xx, missing body, empty body. For example 404 gives 404/100 = 4 and
                        // NETWORK_CLIENT_ERROR, 503 gives NETWORK_SERVER_ERROR; statuses outside
                        // 4xx and 5xx fall through to parsing.
                        if (!result.complete) {
                            adCheckCallback.onError(ErrorCode.NETWORK_CONNECTION_ERROR);
                            return;
                        }
                        // 403 must be tested before the generic 4xx check, or it would be reported
                        // as a client error.
                        if (result.code == 403) {
                            adCheckCallback.onError(ErrorCode.BAD_APP_ID);
                            return;
                        }
                        if (result.code / 100 == 5) {
                            adCheckCallback.onError(ErrorCode.NETWORK_SERVER_ERROR);
                            return;
                        }
                        if (result.code / 100 == 4) {
                            adCheckCallback.onError(ErrorCode.NETWORK_CLIENT_ERROR);
                            return;
                        }
                        String response = result.getText();
                        if (null == response) {
                            adCheckCallback.onError(ErrorCode.NETWORK_RESPONSE_ERROR);
                            return;
                        }
                        // A body that is present but empty means no fill, not a parse error.
                        if (response.isEmpty()) {
                            adCheckCallback.onError(ErrorCode.NO_FILL);
                            return;
                        }
                        try {
                            adCheckCallback.onResult(responseParser.parseAdCheck(response));
                        } catch (JSONException ex) {
                            adCheckCallback.onError(ErrorCode.NETWORK_RESPONSE_ERROR);
                        } catch (AdException ex) {
                            // Ad errors raised by the parser pass their own code through.
                            adCheckCallback.onError(ex.errorCode);
                        }
                    }
                });
        adCheckThread.start();
    }

    @Override
    public void requestUrl(String url) {
        // Plain URL hits use urlQueue, which may differ from the request queue.
        urlQueue.enqueue(new UrlRequest(url));
        urlQueue.schedule();
    }

    final class UrlRequest extends HttpRequestTask {
        protected final String url;

        @Override
        final String buildUrl() {
            return url;
        }

        UrlRequest(String url) {
            super(BackgroundTask.TaskType.URL);
            this.url = url;
        }
    }

    /**
     * Keeps every beacon argument so the URL is built when the task runs, from values captured at
     * sendBeacon time.
     */
    final class BeaconRequest extends HttpRequestTask {
        private final AdHolder2 session;
        protected final AdRequestId adItem;
        protected final BeaconType beaconType;
        protected final BeaconMode beaconMode;
        protected final boolean soundEnabled;
        protected final long elapsedMs;
        private final double ratio;
        protected final boolean enabled;
        @Nullable
        protected final BeaconLink link;
        @Nullable
        protected final Map<String, String> extras;

        @Override
        final String buildUrl() {
            return adBuilder.buildBeaconUrl(session, adItem, beaconType, beaconMode,
                    soundEnabled, elapsedMs, ratio, enabled, link, extras);
        }

        BeaconRequest(AdHolder2 session, AdRequestId adItem, BeaconType beaconType, BeaconMode beaconMode, boolean soundEnabled, long elapsedMs, double ratio, boolean enabled, @Nullable BeaconLink link, @Nullable Map<String, String> extras) {
            super(BackgroundTask.TaskType.BEACON);
            this.session = session;
            this.adItem = adItem;
            this.beaconType = beaconType;
            this.beaconMode = beaconMode;
            this.soundEnabled = soundEnabled;
            this.elapsedMs = elapsedMs;
            this.ratio = ratio;
            this.enabled = enabled;
            this.link = link;
            this.extras = extras;
        }
    }

    final class ConfigRequest extends BackgroundTask {
        ConfigRequest() {
            super(BackgroundTask.TaskType.CONFIG);
        }

        /**
         * Requests ads for the given cached ids and maps the outcome to a Result, with the same
         * status order and codes as checkAds.
         */
        private Result<AdResponse> fetchAds(Collection<AdId> ids) {
            String url = adBuilder.buildAdsUrl(ids);
            ContentBody responseResult = httpClient.request(url);
            if (!responseResult.complete) {
                return Result.createError(ErrorCode.NETWORK_CONNECTION_ERROR);
            }
            if (responseResult.code == 403) {
                return Result.createError(ErrorCode.BAD_APP_ID);
            }
            if (responseResult.code / 100 == 5) {
                return Result.createError(ErrorCode.NETWORK_SERVER_ERROR);
            }
            if (responseResult.code / 100 == 4) {
                return Result.createError(ErrorCode.NETWORK_CLIENT_ERROR);
            }
            String response = responseResult.getText();
            if (null == response) {
                return Result.createError(ErrorCode.NETWORK_RESPONSE_ERROR);
            }
            if (response.isEmpty()) {
                return Result.createError(ErrorCode.NO_FILL);
            }
            try {
                return Result.createSuccess(responseParser.parseConfig(response));
            } catch (JSONException e) {
                return Result.createError(ErrorCode.NETWORK_RESPONSE_ERROR);
            } catch (AdException e) {
                return Result.createError(e.errorCode);
            }
        }

        @Override
        final boolean perform() throws Exception {
            // At most two passes. A pass that succeeds with no undisplayable ads returns true; a
            // pass that found one, or that failed, moves on. For example, pass one gets an expired
            // ad, so pass two fetches again; if that pass is clean it returns true, otherwise the
            // loop ends and perform returns false.
            for (int i = 0; i < 2; i++) {
                Result<Boolean> afterLoadResult = null;
                {
                    // Ids are re-read each pass, so ads cached in the first pass are sent with the
                    // second request.
                    Result<AdResponse> adsResult = fetchAds(adHistory.getCachedAdIds());
                    if (!adsResult.success) {
                        afterLoadResult = Result.createError(adsResult.error);
                    } else {
                        AdResponse adsWrapper = adsResult.value;
                        final MediaConfig newMediaConfig = adsWrapper.mediaConfig;
                        // Memory is updated before the save below, so a failed save still leaves
                        // the new config in use.
                        mediaConfig.set(newMediaConfig);
                        // Server-sent updates to the load-time store and the ad history
                        if (null != adsWrapper.userValues) {
                            for (UserValues userValues : adsWrapper.userValues) {
                                // UPDATE writes a load-time value, REMOVE drops the ad with that
                                // key from the cache, and other types are ignored.
                                if (userValues.type == UserValues.Type.UPDATE) {
                                    loadTimeStore.update(userValues.key, userValues.value);
                                } else if (userValues.type == UserValues.Type.REMOVE) {
                                    adHistory.removeAd(userValues.key);
                                }
                            }
                        }
                        if (adsWrapper.adLoadTimes != null) {
                            for (Map.Entry<String, List<AdLoadTimeEntry>> entry : adsWrapper.adLoadTimes.entrySet()) {
                                loadTimeStore.put(entry.getKey(), entry.getValue());
                            }
                        }
                        // Saves run in the order media config, metadata, then ads; the first
                        // failure ends the pass with that error and skips the rest.
                        Result<?> mediaConfigResult = storage.saveMediaConfig(newMediaConfig);
                        if (!mediaConfigResult.success) {
                            afterLoadResult = Result.createError(mediaConfigResult.error);
                        } else {
                            Result<?> adCacheResult = storage.saveMutableMetaData(loadTimeStore);
                            if (!adCacheResult.success) {
                                afterLoadResult = Result.createError(adCacheResult.error);
                            } else {
                                final long currentTime = System.currentTimeMillis();
                                boolean needMoreLoad = false;
                                if (adsWrapper.ads != null) {
                                    for (final Ad ad : adsWrapper.ads) {
                                        // An ad not displayable at this pass's time is not saved
                                        // but asks for another pass.
                                        if (!expiryChecker.isDisplayable(ad, currentTime)) {
                                            needMoreLoad = true;
                                        } else {
                                            Result<?> saveAdResult = storage.saveResponse(ad);
                                            if (!saveAdResult.success) {
                                                afterLoadResult = Result.createError(saveAdResult.error);
                                                // Stops at the first ad that can't be saved; ads
                                                // already saved stay cached, and stale-file cleanup
                                                // is skipped for this pass.
                                                break;
                                            } else {
                                                adHistory.addAd(ad);
                                            }
                                        }
                                    }
                                }
                                // Cleanup runs only when every save in this pass succeeded.
                                if (afterLoadResult == null) {
                                    if (firstLoad) {
                                        adStore.removeStaleEntries(adStore.storage.listCachedNames());
                                        firstLoad = false;
                                    } else {
                                        List<String> fileNames = new ArrayList<>();
                                        for (CachedFile file : adStore.adRepository.removeCollected()) {
                                            fileNames.add(file.getName());
                                        }
                                        adStore.removeStaleEntries(fileNames);
                                    }
                                    // Carries needMoreLoad so the check below can tell a clean
                                    // pass from one that needs another fetch.
                                    afterLoadResult = Result.createSuccess(needMoreLoad);
                                }
                            }
                        }
                    }
                }
                // afterLoadResult is always set here: each branch above either records an error or
                // reaches the success result.
                if (afterLoadResult.success) {
                    if (!afterLoadResult.value) {
                        return true;
                    } else {
                        continue;
                    }
                }
                // A failed pass records its error and falls through to the next pass; after two
                // failures the second error is the one kept.
                lastError.set(afterLoadResult.error);
            }
            // Reached after two passes that didn't end cleanly, whether by error or by
            // undisplayable ads.
            return false;
        }
    }

    /**
     * Base for tasks that only need a URL: buildUrl is called when the task runs, and success
     * needs a complete response with status exactly 200, so 204 counts as failure.
     */
    abstract class HttpRequestTask extends BackgroundTask {
        @Nullable
        private final Runnable successCallback;

        abstract String buildUrl();

        HttpRequestTask(int i) {
            super(i);
            this.successCallback = null;
        }

        @Override
        final boolean perform() throws Exception {
            ContentBody httpResult = httpClient.request(buildUrl());
            if (!httpResult.complete || httpResult.code != 200) {
                return false;
            }
            if (successCallback != null) {
                successCallback.run();
            }
            return true;
        }
    }
}
