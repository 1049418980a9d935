/*
 * Fetches one cached file, given its total length, and returns the outcome.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.CachedFile;

interface ResourceFetcher {

    // 読み込みをkickするメソッド。
    @NonNull
    LoadResult fetch(@NonNull final CachedFile file, final int totalLength);

}
