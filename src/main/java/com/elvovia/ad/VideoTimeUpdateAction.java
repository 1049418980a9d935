/*
 * Each tick builds clockUs from presentationTimeUs plus totalTimeMs, runs feed, drain and render
 * once, then checks for the end and for a stall. finished, lastTotalTimeMs, presentationTimeUs and
 * stalled are kept in the queue, so this state carries over from tick to tick and from one
 * animator to the next.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * One animator tick on the video thread: decodes what it can and shows the frame due at the
 * playback clock. The clock is the animator's totalTime, anchored at the frame on screen whenever
 * a new animator starts. Reports the end once through the completion callback, and a stall (no
 * sample downloaded while the clock runs ahead of the picture) once through the stall listener,
 * with the position in ms.
 */
@TargetApi(Build.VERSION_CODES.M)
final class VideoTimeUpdateAction implements Callback<OutputBufferQueue> {
    // How far the clock may run ahead of the picture for want of samples before it is a stall.
    private static final long STALL_THRESHOLD_US = 300000L;

    final VideoRenderer renderer;
    final VideoRenderer.CompletionCallback completionCallback;
    final ByteCountListener stallListener;
    final long totalTimeMs;
    final int videoTrackIndex;

    VideoTimeUpdateAction(VideoRenderer renderer, VideoRenderer.CompletionCallback completionCallback, ByteCountListener stallListener, long totalTimeMs, int videoTrackIndex) {
        this.renderer = renderer;
        this.completionCallback = completionCallback;
        this.stallListener = stallListener;
        this.totalTimeMs = totalTimeMs;
        this.videoTrackIndex = videoTrackIndex;
    }

    @Override
    public final void onResult(@NonNull OutputBufferQueue q) {
        // Once finished, later ticks do nothing, so the end is reported a single time.
        if (q.finished) {
            return;
        }
        // This path does not set finished, so each such tick reports false again.
        if (videoTrackIndex < 0 || q.codec == null) {
            // Nothing to render.
            completionCallback.onFinished(false);
            return;
        }
        // The first tick of an animator has totalTime 0.
        if (q.lastTotalTimeMs < 0 || totalTimeMs == 0 || totalTimeMs < q.lastTotalTimeMs) {
            q.presentationTimeUs = q.endPresentationTimeUs - totalTimeMs * 1000L;
            q.stalled = false;
        }
        q.lastTotalTimeMs = totalTimeMs;
        // E.g. anchor 5000000 and totalTime 40 ms give clockUs 5040000.
        final long clockUs = q.presentationTimeUs + totalTimeMs * 1000L;

        VideoRenderer.feedInput(q);
        VideoRenderer.drainOutput(q);
        VideoRenderer.renderDue(q, clockUs);

        // The end needs end-of-stream from the decoder and every parked frame shown or dropped.
        if (q.outputEos && q.pendingBuffers.isEmpty()) {
            q.finished = true;
            completionCallback.onFinished(true);
            return;
        }
        // A stall needs the source starved, input not ended, no frame parked and the clock more
        // than the threshold ahead; e.g. picture 5000000 and clock 5400000 qualify. stalled blocks
        // repeats until the next re-anchor clears it.
        if (!q.stalled && q.starved && !q.inputEos && q.pendingBuffers.isEmpty()
                && clockUs - q.endPresentationTimeUs > STALL_THRESHOLD_US) {
            q.stalled = true;
            // Sent in milliseconds, e.g. 5000000 us becomes 5000.
            stallListener.onStall(q.endPresentationTimeUs / 1000L);
        }
    }
}
