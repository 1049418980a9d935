package com.elvovia.ad;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * Last step of a seek on the video thread: decodes until the first frame at or after the seek
 * target is there, shows it and runs onFrameArrived (also when the movie ends first, and at once
 * when the seek was skipped). Tries again every 10 ms; when no frame came within 10 s of
 * startTimeMs, runs onTimeout instead.
 */
@TargetApi(Build.VERSION_CODES.M)
final class PrefillTimeoutAction implements Callback<OutputBufferQueue> {
    private static final long TIMEOUT_MS = 10000L;
    private static final long RETRY_MS = 10L;

    final VideoRenderer renderer;
    final long startTimeMs;
    final Runnable onTimeout;
    final Runnable onFrameArrived;

    PrefillTimeoutAction(VideoRenderer renderer, long startTimeMs, Runnable onTimeout, Runnable onFrameArrived) {
        this.renderer = renderer;
        this.startTimeMs = startTimeMs;
        this.onTimeout = onTimeout;
        this.onFrameArrived = onFrameArrived;
    }

    @Override
    public final void onResult(@NonNull OutputBufferQueue q) {
        if (q.codec == null) {
            // Released meanwhile.
            return;
        }
        if (q.seekTargetUs < 0) {
            // No PrefillVideoAction ran: the seek was skipped, as the frame on screen is already
            // at its target.
            onFrameArrived.run();
            return;
        }
        VideoRenderer.feedInput(q);
        VideoRenderer.drainOutput(q);
        final OutputBufferQueue.PendingBuffer first = q.pendingBuffers.poll();
        if (first != null || q.outputEos) {
            if (first != null) {
                VideoRenderer.show(q, first);
            }
            q.seekTargetUs = -1;
            q.lastTotalTimeMs = -1;
            onFrameArrived.run();
            return;
        }
        if (System.currentTimeMillis() - startTimeMs > TIMEOUT_MS) {
            q.seekTargetUs = -1;
            onTimeout.run();
            return;
        }
        renderer.postDelayed(this, RETRY_MS);
    }
}
