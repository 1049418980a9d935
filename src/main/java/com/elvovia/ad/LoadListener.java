/*
 * Reports a load as either a session object or an error code.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;

interface LoadListener {

    void onSuccess(@NonNull final AdHolder2 session);

    void onError(final ErrorCode errorCode);
}
