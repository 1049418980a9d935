/*
 * A single method receiving the ErrorCode of a failure that stops the pipeline.
 */
package com.elvovia.ad.internal.callback;

import com.elvovia.ad.internal.ErrorCode;

/**
 * Receives a fatal error of the partial-cache movie pipeline (reading, parsing or network).
 */
public interface ErrorCallback {
    void onError(ErrorCode errorCode);
}
