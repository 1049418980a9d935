/*
 * A mutable parse result: json keeps the raw text alongside the parsed slot list, media ids,
 * error-report flag and a viewability section with one enabled flag.
 */
package com.elvovia.ad.internal.media_config;

import java.util.List;

/**
 * The app's configuration from the ad server; json is its raw text, as stored.
 */
public final class MediaConfig {

    public static final class ViewabilityConfig {
        public MoatSection moat;
    }

    public static final class MoatSection {
        public boolean enabled;
    }

    public String json;
    public List<MediaSlotConfig> slotConfigs;
    public boolean errorReportEnabled;
    public List<String> mediaIds;
    public ViewabilityConfig viewabilityConfig;
}
