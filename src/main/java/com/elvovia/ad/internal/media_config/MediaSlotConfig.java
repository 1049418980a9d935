/*
 * suppressRate is a share, so 0.0 suppresses no requests and 1.0 suppresses all of them.
 */
package com.elvovia.ad.internal.media_config;

import java.util.List;

import com.elvovia.ad.FiveAdFormat;

/**
 * A slot of the app: its id, the formats it accepts, the share of requests suppressed, and
 * whether its ads go through the ad check.
 */
public final class MediaSlotConfig {
    public String slotId;
    public List<FiveAdFormat> formats;
    public double suppressRate;
    public boolean adCheckEnabled;
}
