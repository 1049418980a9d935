package com.elvovia.ad;

import android.support.annotation.Nullable;

/**
 * Holds at most one ad, null until set; readers must check for null before use.
 */
final class AdHolder {
    AdHolder() {
    }
    @Nullable
    MediaCodecExtractorApi ad = null;
}
