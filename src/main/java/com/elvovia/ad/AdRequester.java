/*
 * Contract for the loader's work: set up from storage, refresh ad config, and send reports,
 * beacons, ad checks and plain URL requests.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.beacon.BeaconLink;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad_check.AdCheckCallback;
import com.elvovia.ad.internal.beacon.BeaconMode;

import java.util.List;
import java.util.Map;

interface AdRequester {
    void init(Context context);

    void refresh();

    /**
     * Every argument except error and position may be null.
     */
    void sendReport(@Nullable AdRequestId adItem, @Nullable String slotId, ErrorCode error, @Nullable String message,
                                  @Nullable Ad loadedAd, @Nullable FiveAdFormat adFormat, @Nullable Long impressionTime,
                                  @Nullable Boolean soundEnabled, int position);

    /**
     * session must not be null; link and parameters may be.
     */
    void sendBeacon(@NonNull AdHolder2 session, AdRequestId adItem,
                                   boolean soundEnabled, long elapsedMs, double ratio,
                                   BeaconType beaconType, BeaconMode beaconMode, @Nullable BeaconLink link,
                                   @Nullable Map<String, String> parameters);

    /**
     * Answers through adCheckCallback rather than a return value.
     */
    void checkAds(AdRequestId adItem, List<AdCheckItem> candidates, AdCheckCallback adCheckCallback);

    void requestUrl(String url);
}
