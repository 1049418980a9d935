package com.elvovia.ad;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;

/**
 * Handles a file that cannot be downloaded or read: the file is marked failed and the ads that use
 * it are dropped from the ad cache.
 */
final class DownloadErrorHandler {
    /**
     * Set once the ad cache exists.
     */
    AdCache adCache;

    DownloadErrorHandler() {
    }

    void onError(CachedFile file, ErrorCode errorCode) {
        file.setError(errorCode);
        adCache.onResourceDeleted(file);
    }
}
