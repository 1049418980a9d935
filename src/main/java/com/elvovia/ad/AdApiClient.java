/*
 * Declares how each request's URL is put together: callers pass ids, request and playback state,
 * and get back a finished URL string. Only the error report also has a body, which is built apart
 * from its URL.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.beacon.BeaconLink;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.beacon.BeaconMode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds the ad server's URLs (and the error report body) for the app.
 */
interface AdApiClient {
    /** The ads request, sending the ids of the ads already cached. */
    String buildAdsUrl(Collection<AdId> cachedAdIds);

    /** The ad check request for the candidate ads of one ad request. */
    String buildAdCheckUrl(AdRequestId request, List<AdCheckItem> items);

    /**
     * The report request for an error on one ad request, with its slot, format, ad, impression
     * time, playback position and flagged state.
     */
    String buildReportUrl(AdRequestId request, String slotId, ErrorCode error, Ad ad,
            FiveAdFormat format, Long impressionTime, int position, Boolean flagged);

    /**
     * The beacon request for one event of the ad that holder holds, with its mode, sound,
     * position, volume, flag, link and extra parameters.
     */
    String buildBeaconUrl(AdHolder2 holder, AdRequestId request, BeaconType beaconType,
            BeaconMode beaconMode, boolean soundEnabled, long position, double volume,
            boolean flagged, BeaconLink link, Map<String, String> extras);

    /** The ads request as a WebView page makes it, sending the given cached ad ids. */
    String buildAdRequest(List<?> cachedAdIds);

    /** The error report URL. */
    String buildErrorReportUrl();

    /** The error report body for the given fields. */
    String buildErrorReportBody(Map<String, String> fields);
}
