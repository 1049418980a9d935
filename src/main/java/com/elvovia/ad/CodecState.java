package com.elvovia.ad;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.support.annotation.Nullable;

/**
 * Mutable per-track decoder state. codec is nullable, so check it before use.
 */
final class CodecState {
    @Nullable
    MediaCodec codec;

    int pendingFrames = 0;

    boolean released;

    AudioTrack audioTrack;
}
