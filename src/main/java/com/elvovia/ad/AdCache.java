/*
 * Contract for an ad store that also listens for resource events. It keeps delivery and media
 * configuration, adds and removes ads by AdId, and selects an ad for an AdRequestId as a Result.
 * It answers load requests through a LoadListener, either directly or after checking with an
 * AdRequester.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.Collection;

interface AdCache extends ResourceListener {
    void setAdConfig(DeliveryConfig config);
    @Nullable DeliveryConfig getAdConfig();
    @Nullable MediaConfig getMediaConfig();

    void addAd(Ad ad);
    void removeAd(AdId adId);

    void requestAd(AdRequestId adRequestId, LoadListener callback);
    void checkAndShowAd(AdRequester client, AdRequestId adRequestId, LoadListener callback);

    void requestRefresh();
    boolean consumeRefreshRequest();

    @NonNull Result<Ad> selectAd(AdRequestId adRequestId);

    Collection<AdId> getCachedAdIds();
    boolean isAdFlagged(@NonNull String slotId, @NonNull AdId adId);

    void keepAdForever(AdId adId);
    void onResourceDeleted(CachedFile cachedFile);
}
