/*
 * Runs on the video thread against its OutputBufferQueue. The decoder is configured to render
 * straight onto the Surface. Only after it has started are the queue's codec, source, input slot
 * and duration set, so on failure the queue keeps its earlier values.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

/**
 * Creates and starts the video decoder for the track's format, drawing onto surface, then runs
 * onPrepared. A failure goes to errorHandler instead.
 */
@TargetApi(Build.VERSION_CODES.M)
final class PrepareVideoAction implements Callback<OutputBufferQueue> {
    final VideoRenderer renderer;
    final MediaFormat format;
    final Callback<AdException> errorHandler;
    final Surface surface;
    final Runnable onPrepared;

    PrepareVideoAction(VideoRenderer renderer, MediaFormat format, Callback<AdException> errorHandler, Surface surface, Runnable onPrepared) {
        this.renderer = renderer;
        this.format = format;
        this.errorHandler = errorHandler;
        this.surface = surface;
        this.onPrepared = onPrepared;
    }

    @Override
    public final void onResult(@NonNull OutputBufferQueue q) {
        final MediaCodec codec;
        // Create, configure and start share one catch, so a failure at any of the three steps
        // leaves q unchanged and skips onPrepared.
        try {
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, surface, null, 0);
            codec.start();
        } catch (Throwable e) {
            errorHandler.onResult(new AdException(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED, "Video decoder prepare failed", e));
            return;
        }
        q.codec = codec;
        // The runner posted the format after it was loaded, so it is there.
        q.source = renderer.extractor.value.runner;
        // -1 means no decoder input buffer is held, so the first feedInput dequeues a fresh one.
        q.inputIndex = -1;
        // A format without KEY_DURATION gives 0 instead of failing.
        q.durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
        onPrepared.run();
    }
}
