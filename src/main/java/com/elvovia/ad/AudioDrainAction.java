package com.elvovia.ad;

import android.support.annotation.NonNull;

/**
 * Last step of a seek on the audio thread (posted with postRunnable, so the sound is paused):
 * drops the sound the track still holds from before the seek, then runs onDrained.
 */
final class AudioDrainAction implements Runnable {
    final AudioPlayer player;
    final Runnable onDrained;

    AudioDrainAction(@NonNull AudioPlayer player, @NonNull Runnable onDrained) {
        this.player = player;
        this.onDrained = onDrained;
    }

    @Override
    public final void run() {
        final CodecState state = player.value;
        if (state.audioTrack != null) {
            state.audioTrack.flush();
        }
        state.pendingFrames = 0;
        onDrained.run();
    }
}
