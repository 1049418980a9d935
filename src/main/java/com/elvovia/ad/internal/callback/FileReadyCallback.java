/*
 * Two no-argument outcomes; neither one carries the cause of a failure.
 */
package com.elvovia.ad.internal.callback;

/**
 * Told once whether a cached file became ready to read or cannot become ready.
 */
public interface FileReadyCallback {
    void onFailed();

    void onReady();
}
