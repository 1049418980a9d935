/*
 * Answers a stall by seeking the extractor's runner to position, passing the result to callback.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.callback.SeekCallback;

final class StallRecoveryAction implements Callback<AdHolder> {
    final MediaCodecExtractorThread extractor;
    final SeekCallback callback;
    final long position;

    StallRecoveryAction(MediaCodecExtractorThread extractor, SeekCallback callback, long position) {
        this.extractor = extractor;
        this.callback = callback;
        this.position = position;
    }

    @Override
    public final void onResult(AdHolder holder) {
        // The caller always gets an answer. This fails at once without a runner; otherwise seekTo
        // owns the callback.
        if (holder.runner == null) {
            callback.onFailure();
        } else {
            // The position is scaled by 1000 before seekTo, e.g. 1500 becomes 1500000.
            holder.runner.seekTo(position * 1000L, callback);
        }
    }
}
