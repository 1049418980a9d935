package com.elvovia.ad;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * First step of a seek to mSec on the video thread: empties the decoder, so that it takes the
 * samples of the new position, and drops every frame before mSec from now on until
 * PrefillTimeoutAction shows the first one after it. Then runs onPrefilled.
 */
@TargetApi(Build.VERSION_CODES.M)
final class PrefillVideoAction implements Callback<OutputBufferQueue> {
    final VideoRenderer renderer;
    final Runnable onPrefilled;
    final int mSec;

    PrefillVideoAction(VideoRenderer renderer, Runnable onPrefilled, int mSec) {
        this.renderer = renderer;
        this.onPrefilled = onPrefilled;
        this.mSec = mSec;
    }

    @Override
    public final void onResult(@NonNull OutputBufferQueue q) {
        if (q.codec != null) {
            VideoRenderer.dropPending(q);
            q.codec.flush();
        }
        q.inputIndex = -1;
        q.inputEos = false;
        q.outputEos = false;
        q.starved = false;
        q.stalled = false;
        q.finished = false;
        q.seekTargetUs = mSec * 1000L;
        q.endPresentationTimeUs = q.seekTargetUs;
        q.lastTotalTimeMs = -1;
        onPrefilled.run();
    }
}
