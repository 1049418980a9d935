/*
 * Holds a single constant, so any non-null policy selects partial caching.
 */
package com.elvovia.ad.internal.ad;

/**
 * How a movie is cached for playback; an ad without a policy plays its fully cached file.
 */
public enum CachePolicy {
    PARTIAL_CACHE_PLAYER
}
