package com.elvovia.ad;

import android.support.annotation.Nullable;

/**
 * Holds at most one codec runner, null until set; readers must check for null before use.
 */
final class AdHolder {
    AdHolder() {
    }
    @Nullable
    MediaCodecExtractorApi runner = null;
}
