package com.elvovia.ad.internal.movie.partialcache;

/**
 * A newly cached part of a movie that is still downloading. The runner reading the movie takes it
 * only as the sign that more of the file can be read now.
 */
public final class PartialCache {
}
