package com.elvovia.ad;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

/**
 * Receives errors, progress, readiness and per-ad state notifications.
 */
interface AdEventListener2 {

    void onError(int containerId, final AdException ex);
    void onAdEvent(ErrorCode ec);
    void onProgress(long progress, double size);
    void onEnd();
    void onReady();
    void onStateH(int adId);
    void onPlayStateC(int adId);
    void onPlayStateD(int adId);
    void onPlayStateE(int adId);
    void onPlayStateF(int adId);
    void onPlayStateG(int adId);

}
