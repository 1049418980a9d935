package com.elvovia.ad;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * Mutable per-track decoder state. codec is nullable, so check it before use.
 */
final class CodecState {
    @Nullable
    MediaCodec codec;

    int pendingFrames = 0;

    boolean released;

    AudioTrack audioTrack;

    // Where the decoder takes its samples from; set with codec.
    @Nullable
    MediaCodecExtractorApi source;
    int sampleRate;
    int channelCount;
    boolean playing = false;
    boolean pumpScheduled = false;
    // Dequeued input buffer still waiting for a sample, -1 for none.
    int inputIndex = -1;
    boolean inputEos = false;
    boolean outputEos = false;
    // Output buffer being written to the track, -1 for none.
    int outputIndex = -1;
    @Nullable
    ByteBuffer outputBuffer;
}
