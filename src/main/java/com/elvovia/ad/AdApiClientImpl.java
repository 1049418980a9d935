/*
 * Every builder starts from commonParams, adds its own fields to the same insertion-ordered map,
 * and passes it to url. url appends the path and the encoded query to the base URL, which it reads
 * on each call. Request ids add the slot and format through putRequest, and ad ids go through
 * idString. encode drops null entries, so an optional field is left out of the query just by being
 * null.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.beacon.BeaconLink;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.base_url.BaseUrl;
import com.elvovia.ad.internal.beacon.BeaconMode;
import com.elvovia.ad.internal.util.ThreadPool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AdApiClient over the base URL: every URL carries the app id, package name and screen size as
 * query parameters; null values are left out. An ad id is written "campaignId-creativeId".
 */
final class AdApiClientImpl implements AdApiClient {
    private final BaseUrl baseUrl;
    private final String packageName;
    private final FiveAdConfig config;
    private final ScreenInfoProvider screenInfo;

    AdApiClientImpl(BaseUrl baseUrl, String packageName, FiveAdConfig config,
            ScreenInfoProvider screenInfo, ThreadPool threadPool) {
        this.baseUrl = baseUrl;
        this.packageName = packageName;
        this.config = config;
        this.screenInfo = screenInfo;
    }

    @Override
    public String buildAdsUrl(Collection<AdId> cachedAdIds) {
        Map<String, String> params = commonParams();
        // Example: cached ids 12-34 and 56-78 join to "12-34,56-78", which the encoder sends as
        // ids=12-34%2C56-78.
        params.put("ids", joinIds(cachedAdIds));
        return url("/ads", params);
    }

    @Override
    public String buildAdCheckUrl(AdRequestId request, List<AdCheckItem> items) {
        Map<String, String> params = commonParams();
        putRequest(params, request);
        // each candidate as "campaignId-creativeId:bufferLevel"
        StringBuilder candidates = new StringBuilder();
        for (AdCheckItem item : items) {
            if (candidates.length() > 0) {
                candidates.append(',');
            }
            // Items keep their list order. Two items give "12-34:" plus the first level, a comma,
            // then "56-78:" plus the second level, before encoding.
            candidates.append(idString(item.ad.adId)).append(':').append(item.bufferLevel.level);
        }
        params.put("c", candidates.toString());
        return url("/adcheck", params);
    }

    @Override
    public String buildReportUrl(AdRequestId request, String slotId, ErrorCode error, Ad ad,
            FiveAdFormat format, Long impressionTime, int position, Boolean flagged) {
        Map<String, String> params = commonParams();
        // putRequest runs first, so a non-null slotId or format given here replaces the request's
        // sl or af value and keeps its place in the query.
        putRequest(params, request);
        if (slotId != null) {
            params.put("sl", slotId);
        }
        if (format != null) {
            params.put("af", Integer.toString(format.code));
        }
        // The error is sent by its enum name. The position is always sent, even when no ad is
        // given.
        params.put("e", error.name());
        if (ad != null) {
            params.put("ad", idString(ad.adId));
        }
        if (impressionTime != null) {
            params.put("its", impressionTime.toString());
        }
        params.put("pt", Integer.toString(position));
        if (flagged != null) {
            params.put("fl", flagged ? "1" : "0");
        }
        return url("/report", params);
    }

    @Override
    public String buildBeaconUrl(AdHolder2 holder, AdRequestId request, BeaconType beaconType,
            BeaconMode beaconMode, boolean soundEnabled, long position, double volume,
            boolean flagged, BeaconLink link, Map<String, String> extras) {
        Map<String, String> params = commonParams();
        putRequest(params, request);
        // This replaces the af value that putRequest set, so the holder's format always wins.
        params.put("af", Integer.toString(holder.format.code));
        params.put("ad", idString(holder.ad.adId));
        params.put("t", beaconType.name());
        params.put("m", beaconMode.name());
        params.put("snd", soundEnabled ? "1" : "0");
        params.put("pt", Long.toString(position));
        params.put("vol", Double.toString(volume));
        params.put("fl", flagged ? "1" : "0");
        params.put("its", Long.toString(holder.getTimestamp()));
        // A null link stores a null value, which encode skips, so lk is left out.
        params.put("lk", link == null ? null : Integer.toString(link.id));
        if (extras != null) {
            // Extras are added last, so an extra with the same key replaces any earlier parameter,
            // the common ones included.
            params.putAll(extras);
        }
        return url("/beacon", params);
    }

    @Override
    public String buildAdRequest(List<?> cachedAdIds) {
        Map<String, String> params = commonParams();
        // Builds the same URL as buildAdsUrl. Entries that are not an AdId are written with
        // String.valueOf, so a null entry becomes "null".
        params.put("ids", joinIds(cachedAdIds));
        return url("/ads", params);
    }

    @Override
    public String buildErrorReportUrl() {
        return url("/error", commonParams());
    }

    @Override
    public String buildErrorReportBody(Map<String, String> fields) {
        return encode(fields);
    }

    private Map<String, String> commonParams() {
        // LinkedHashMap keeps insertion order, so every query starts with app, pkg, sw and sh. A
        // later put of an existing key keeps that key's first position.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("app", config.appId);
        params.put("pkg", packageName);
        params.put("sw", Integer.toString(screenInfo.getScreenWidth()));
        params.put("sh", Integer.toString(screenInfo.getScreenHeight()));
        return params;
    }

    private static void putRequest(Map<String, String> params, AdRequestId request) {
        // A null request leaves sl and af out, unless the caller adds them afterwards.
        if (request != null) {
            params.put("sl", request.slotId);
            params.put("af", Integer.toString(request.format.code));
        }
    }

    private String url(String path, Map<String, String> params) {
        return baseUrl.getBaseUrl() + path + "?" + encode(params);
    }

    private static String joinIds(Collection<?> ids) {
        StringBuilder sb = new StringBuilder();
        for (Object id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(idString(id));
        }
        return sb.toString();
    }

    /**
     * Example: campaign 12 and creative 34 give "12-34".
     */
    private static String idString(Object id) {
        if (id instanceof AdId) {
            AdId adId = (AdId) id;
            return adId.campaignId + "-" + adId.creativeId;
        }
        return String.valueOf(id);
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values are skipped before the separator is added, so no empty "&&" pair
            // appears.
            if (entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            // Form encoding turns spaces into '+' and percent-escapes characters such as ',', ':'
            // and '&'. Every Java platform must support UTF-8, so the catch exists only to satisfy
            // the checked exception.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
