package com.elvovia.ad;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * Starts (or resumes) the sound and its pumping.
 */
@TargetApi(Build.VERSION_CODES.M)
final class AudioStartAction implements Callback<CodecState> {
    final AudioPlayer player;

    AudioStartAction(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public final void onResult(@NonNull CodecState state) {
        if (state.released || state.codec == null || state.audioTrack == null) {
            return;
        }
        if (!state.playing) {
            state.audioTrack.play();
            state.playing = true;
        }
        player.schedulePump(state);
    }
}
