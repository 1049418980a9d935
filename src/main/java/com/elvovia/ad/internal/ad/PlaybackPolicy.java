/*
 * An enum with a single constant, UNTIL_IMPRESSION, and no behaviour of its own.
 */
package com.elvovia.ad.internal.ad;

/**
 * How long a cached ad may be played again.
 */
public enum PlaybackPolicy {
    UNTIL_IMPRESSION
}
