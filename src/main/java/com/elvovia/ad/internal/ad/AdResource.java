/*
 * A mutable holder with public fields and no validation, so any of them may be unset; toString
 * returns null when url is null.
 */
package com.elvovia.ad.internal.ad;

/**
 * A file an ad needs. Preloaded files are fetched whole before use; streamed ones need only
 * requiredBytes to start. cacheKey is the key of its cache entry, the url.
 */
public final class AdResource {
    public boolean preload;
    public String url;
    public int requiredBytes;
    public Object cacheKey;
    public String name;

    /**
     * The url, as reports print a resource.
     */
    @Override
    public String toString() {
        return url;
    }
}
