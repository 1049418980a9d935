/*
 * Bundles one ads answer as plain mutable fields: the ads, the media configuration, user values,
 * and lists of weight entries keyed by string, the shape AdLoadTimeStore.put takes per slot.
 */
package com.elvovia.ad.internal;

import java.util.List;
import java.util.Map;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdLoadTimeEntry;
import com.elvovia.ad.internal.ad.UserValues;
import com.elvovia.ad.internal.media_config.MediaConfig;

/**
 * The ad server's answer to an ads request, or the ads restored from storage.
 */
public final class AdResponse {
    public List<Ad> ads;
    public MediaConfig mediaConfig;
    public List<UserValues> userValues;
    public Map<String, List<AdLoadTimeEntry>> adLoadTimes;
}
