/*
 * A stateless static helper; the private constructor prevents instances.
 */
package com.elvovia.ad.internal.beacon;

import android.support.annotation.Nullable;

/**
 * Decides whether an ad counts as viewable from the visible share of its area.
 */
public final class ViewabilityChecker {
    /**
     * Share of the area that must be visible when the ad sets no threshold.
     */
    private static final double DEFAULT_THRESHOLD = 0.5;

    private ViewabilityChecker() {
    }

    /**
     * True when ratio (0.0 to 1.0) reaches the threshold. Nothing visible, or a ratio that is not
     * a number (a zero-sized view), is never viewable.
     */
    public static boolean isViewable(double ratio, @Nullable Double threshold) {
        final double t = threshold != null ? threshold : DEFAULT_THRESHOLD;
        // The first test keeps a zero or negative threshold from passing an invisible ad. With a
        // null threshold, a ratio of 0.4 fails against 0.5 and a ratio of 0.5 passes.
        return ratio > 0.0 && ratio >= t;
    }
}
