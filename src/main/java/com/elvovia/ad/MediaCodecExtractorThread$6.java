package com.elvovia.ad;

import com.elvovia.ad.internal.callback.SeekCallback;

final class MediaCodecExtractorThread$6 implements Callback<AdHolder> {
    final MediaCodecExtractorThread extractor;
    final SeekCallback callback;
    final long position;

    MediaCodecExtractorThread$6(MediaCodecExtractorThread extractor, SeekCallback callback, long position) {
        this.extractor = extractor;
        this.callback = callback;
        this.position = position;
    }

    @Override
    public final void onResult(AdHolder holder) {
        // The caller always gets an answer. This fails at once without a runner; otherwise seekTo
        // owns the callback.
        if (holder.ad == null) {
            callback.onFailure();
        } else {
            holder.ad.seekTo(position, callback);
        }
    }
}
