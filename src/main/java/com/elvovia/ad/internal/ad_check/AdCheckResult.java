/*
 * adId names the cached ad for SHOW_CACHED_AD and ad carries the new one for SHOW_NEW_AD; NOT_SHOW
 * needs neither.
 */
package com.elvovia.ad.internal.ad_check;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;

/**
 * The ad check server's answer: show the fresh ad, show the cached ad adId, or show nothing.
 */
public final class AdCheckResult {

    public enum Action {
        SHOW_NEW_AD,
        SHOW_CACHED_AD,
        NOT_SHOW
    }

    public Action action;
    public Ad ad;
    public AdId adId;
}
