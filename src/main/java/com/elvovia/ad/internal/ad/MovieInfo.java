/*
 * A single mutable field that defaults to zero when it is not set.
 */
package com.elvovia.ad.internal.ad;

/**
 * Playback settings of a movie played while it downloads.
 */
public final class MovieInfo {
    public int bufferSeconds;
}
