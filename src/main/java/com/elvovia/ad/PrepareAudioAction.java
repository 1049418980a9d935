package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

/**
 * Creates and starts the audio decoder for the track's format and a paused AudioTrack for its
 * sound, then runs onPrepared. A failure goes to errorHandler instead.
 */
@TargetApi(Build.VERSION_CODES.M)
final class PrepareAudioAction implements Callback<CodecState> {
    final AudioPlayer player;
    final MediaFormat format;
    final Callback<AdException> errorHandler;
    final Runnable onPrepared;

    PrepareAudioAction(AudioPlayer player, MediaFormat format, Callback<AdException> errorHandler, Runnable onPrepared) {
        this.player = player;
        this.format = format;
        this.errorHandler = errorHandler;
        this.onPrepared = onPrepared;
    }

    @Override
    public final void onResult(@NonNull CodecState state) {
        try {
            final MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            state.codec = codec;
            AudioPlayer.applyOutputFormat(state, format);
        } catch (Throwable e) {
            errorHandler.onResult(new AdException(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED, "Audio decoder prepare failed", e));
            return;
        }
        // The runner posted the format after it was loaded, so it is there.
        state.source = player.extractor.value.runner;
        state.inputIndex = -1;
        state.outputIndex = -1;
        onPrepared.run();
    }
}
