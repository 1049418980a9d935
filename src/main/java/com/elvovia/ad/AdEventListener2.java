/*
 * Callbacks for ad playback and lifecycle events: errors, progress with visible ratio, start,
 * ready, and position-tagged recover, pause, resume, time update, view-through and stall.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

interface AdEventListener2 {

    void onError(int position, final AdException ex);
    void onError(ErrorCode ec);
    void onProgress(long timeMs, double visibleRatio);
    void onVideoStart();
    void onReady();
    void onRecover(int position);
    void onPause(int position);
    void onResume(int position);
    void onMovieTimeUpdate(int position);
    void onViewThrough(int position);
    void onStall(int position);

}
