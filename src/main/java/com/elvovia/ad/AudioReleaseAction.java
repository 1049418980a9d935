package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * Releases the audio decoder and the AudioTrack, then runs onReleased, also when releasing fails.
 */
@TargetApi(Build.VERSION_CODES.M)
final class AudioReleaseAction implements Callback<CodecState> {
    final AudioPlayer player;
    final Runnable onReleased;

    AudioReleaseAction(AudioPlayer player, Runnable onReleased) {
        this.player = player;
        this.onReleased = onReleased;
    }

    @Override
    public final void onResult(@NonNull CodecState state) {
        state.released = true;
        state.playing = false;
        state.source = null;
        state.outputBuffer = null;
        final MediaCodec codec = state.codec;
        final AudioTrack track = state.audioTrack;
        state.codec = null;
        state.audioTrack = null;
        try {
            if (track != null) {
                track.release();
            }
            if (codec != null) {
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
