/*
 * Receives the outcome of a FetchTask: completion with its mode, a network failure, or an ad error
 * naming the file and code.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;

interface FetchCallback {

    void onComplete(final FetchTask task, int mode);
    void onNetworkError(final FetchTask task);
    void onAdError(final FetchTask task, final CachedFile file,
                          ErrorCode errorCode);
    
}
