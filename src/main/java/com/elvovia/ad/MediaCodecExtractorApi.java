package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.elvovia.ad.internal.callback.ErrorCallback;
import com.elvovia.ad.internal.callback.SeekCallback;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;

import java.nio.ByteBuffer;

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
    void loadPartial(PartialCache pac, ErrorCallback callbackHandler);
    void startWithCallback(Runnable callback, ErrorCallback callbackHandler);
    void release();
    void appendPartial(PartialCache pac, ErrorCallback callbackHandler);

    MediaFormat getVideoFormat();
    MediaFormat getAudioFormat();
    int getVideoTrackIndex();
    /**
     * Compared by exact equality with the prepareSeek position before a seek is skipped.
     */
    long getPosition();

    /**
     * readSample's answer when the track has ended.
     */
    int SAMPLE_END = -1;
    /**
     * readSample's answer when no sample of the track is buffered yet.
     */
    int SAMPLE_NOT_READY = -2;

    /**
     * Moves the next buffered sample of the video track (or of the audio track) into buffer and
     * info, and returns its size, SAMPLE_END or SAMPLE_NOT_READY. Never blocks.
     */
    int readSample(boolean video, ByteBuffer buffer, MediaCodec.BufferInfo info);

    /**
     * Records the presentation time of the video frame on screen; getPosition returns it.
     */
    void setPosition(long presentationTimeUs);
}
