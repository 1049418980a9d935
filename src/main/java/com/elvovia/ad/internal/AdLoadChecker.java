/*
 * Gates ad loading in two steps: checkSlot vets a slot and format against the media configuration
 * before a request, and the boolean checks then judge a single ad.
 */
package com.elvovia.ad.internal;

import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.media_config.MediaConfig;

/**
 * Decides whether a slot may be requested and whether an ad can be shown in it.
 */
public interface AdLoadChecker {
    /**
     * Null when the slot may be requested, otherwise the reason it may not.
     */
    ErrorCode checkSlot(String slotId, FiveAdFormat adFormat, MediaConfig mediaConfig);

    boolean isDisplayable(Ad ad, long nowMs);

    boolean isAdUsable(Ad ad, String slotId, FiveAdFormat adFormat);

    boolean isAdSelectable(Ad ad, String slotId, FiveAdFormat format, long nowMs);
}
