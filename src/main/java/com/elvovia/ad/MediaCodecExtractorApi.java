package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;

import com.elvovia.ad.internal.callback.CallbackHandler;
import com.elvovia.ad.internal.callback.SeekCallback;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;

/**
 * Callers below API 16 must not use this interface.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
interface MediaCodecExtractorApi {
    void start();
    /**
     * Positions are media time in microseconds.
     */
    void prepareSeek(long mediaTimeMicroSec);
    void seekTo(long mediaTimeMicroSec, SeekCallback callback);
    void loadPartial(PartialCache pac, CallbackHandler callbackHandler);
    void startWithCallback(Runnable callback, CallbackHandler callbackHandler);
    void release();
    void appendPartial(PartialCache pac, CallbackHandler callbackHandler);

    MediaFormat getInputFormat();
    MediaFormat getOutputFormat();
    int getTrackIndex();
    /**
     * Compared by exact equality with the prepareSeek position before a seek is skipped.
     */
    long getPosition();
}
