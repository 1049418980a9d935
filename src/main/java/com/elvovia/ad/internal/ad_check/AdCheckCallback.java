/*
 * Two outcomes are reported: a parsed result, or an ErrorCode on failure.
 */
package com.elvovia.ad.internal.ad_check;

import com.elvovia.ad.internal.ErrorCode;

/**
 * Receives the outcome of an ad check request.
 */
public interface AdCheckCallback {

    void onResult(AdCheckResult result);

    void onError(ErrorCode errorCode);
}
