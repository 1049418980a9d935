package com.elvovia.ad;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * First step of a seek on the audio thread: empties the decoder, so that it takes the samples of
 * the new position, then runs onPrefilled.
 */
@TargetApi(Build.VERSION_CODES.M)
final class PrefillAudioAction implements Callback<CodecState> {
    final AudioPlayer player;
    final Runnable onPrefilled;

    PrefillAudioAction(AudioPlayer player, Runnable onPrefilled) {
        this.player = player;
        this.onPrefilled = onPrefilled;
    }

    @Override
    public final void onResult(@NonNull CodecState state) {
        if (state.codec != null) {
            state.codec.flush();
        }
        state.inputIndex = -1;
        state.outputIndex = -1;
        state.outputBuffer = null;
        state.inputEos = false;
        state.outputEos = false;
        onPrefilled.run();
    }
}
