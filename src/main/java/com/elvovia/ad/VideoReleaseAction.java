/*
 * Runs on the video thread. The queue drops its codec, source and pending frames before the
 * decoder is stopped, so every later step on this thread sees no codec and returns early.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * Stops and releases the video decoder, then runs onReleased, also when releasing fails.
 */
@TargetApi(Build.VERSION_CODES.M)
final class VideoReleaseAction implements Callback<OutputBufferQueue> {
    final VideoRenderer renderer;
    final Runnable onReleased;

    VideoReleaseAction(VideoRenderer renderer, Runnable onReleased) {
        this.renderer = renderer;
        this.onReleased = onReleased;
    }

    @Override
    public final void onResult(@NonNull OutputBufferQueue q) {
        final MediaCodec codec = q.codec;
        q.codec = null;
        q.source = null;
        // Pending entries are only forgotten here, not released one by one; their buffers belong
        // to the codec released below.
        q.pendingBuffers.clear();
        try {
            if (codec != null) {
                // The nested finally blocks call release even if stop throws, and onReleased even
                // if release throws; such an exception still propagates.
                try {
                    codec.stop();
                } finally {
                    codec.release();
                }
            }
        } finally {
            onReleased.run();
        }
    }
}
