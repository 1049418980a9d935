package com.elvovia.ad;

import android.util.Log;

import com.elvovia.ad.internal.logger.AdLogger;

/**
 * Writes the SDK's messages to the Android log.
 */
final class DefaultAdLogger implements AdLogger {
    private static final String TAG = "com.elvovia.ad";

    DefaultAdLogger() {
    }

    @Override
    public void log(String message) {
        Log.d(TAG, message);
    }
}
