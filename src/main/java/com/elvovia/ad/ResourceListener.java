/*
 * Told when an ad has a resource that cannot be fetched, along with that file and the error code.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;

interface ResourceListener {

    void onInaccessibleResourceFound(@NonNull final Ad ad, @NonNull final CachedFile errorFile,
                                      final ErrorCode errorCode);

}
