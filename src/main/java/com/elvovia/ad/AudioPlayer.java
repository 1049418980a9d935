package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * The audio thread: decodes the audio track with MediaCodec and plays it through an AudioTrack.
 * While playing it pumps every 10 ms, never blocking, so release and pause get through at once.
 * Its state is the CodecState, touched only on this thread.
 */
@TargetApi(Build.VERSION_CODES.M)
class AudioPlayer extends HandlerExecutor<CodecState> {
    private static final long PUMP_INTERVAL_MS = 10L;
    // Buffers moved per pump at most, each way.
    private static final int MAX_BUFFERS_PER_PUMP = 32;
    // Sound this far behind the picture is dropped, so sound turned on late joins the picture.
    private static final long LATE_US = 200000L;

    @NonNull
    final MediaCodecExtractorThread extractor;

    private final Callback<CodecState> pump = new Callback<CodecState>() {
        @Override
        public void onResult(@NonNull CodecState state) {
            state.pumpScheduled = false;
            pump(state);
        }
    };

    AudioPlayer(@NonNull Thread.UncaughtExceptionHandler eh, @NonNull MediaCodecExtractorThread extractor) {
        super("com.elvovia.ad.AudioPlayer", new CodecState(), eh);
        this.extractor = extractor;
    }

    /**
     * Pauses the sound, then runs runnable on this thread after the work queued before it.
     */
    final void postRunnable(@NonNull final Runnable runnable) {
        post(new Callback<CodecState>() {
            @Override
            public void onResult(@NonNull CodecState state) {
                state.playing = false;
                if (state.audioTrack != null
                        && state.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    state.audioTrack.pause();
                }
                runnable.run();
            }
        });
    }

    /**
     * Starts pumping unless a pump is already due.
     */
    final void schedulePump(@NonNull CodecState state) {
        if (!state.pumpScheduled) {
            state.pumpScheduled = true;
            postDelayed(pump, PUMP_INTERVAL_MS);
        }
    }

    /**
     * Builds a 16-bit PCM track for the decoder's output, or gives the old one back when it fits.
     */
    static void applyOutputFormat(@NonNull CodecState state, @NonNull MediaFormat format) {
        final int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        final int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (state.audioTrack != null && state.sampleRate == sampleRate && state.channelCount == channelCount) {
            return;
        }
        final int channelMask;
        switch (channelCount) {
            case 1:
                channelMask = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 4:
                channelMask = AudioFormat.CHANNEL_OUT_QUAD;
                break;
            case 6:
                channelMask = AudioFormat.CHANNEL_OUT_5POINT1;
                break;
            case 8:
                channelMask = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                break;
            default:
                channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                break;
        }
        final int minSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 8192) * 2, AudioTrack.MODE_STREAM);
        if (state.audioTrack != null) {
            state.audioTrack.release();
        }
        state.audioTrack = track;
        state.sampleRate = sampleRate;
        state.channelCount = channelCount;
        if (state.playing) {
            track.play();
        }
    }

    /**
     * One round: queues buffered samples into the decoder, writes decoded sound into the track as
     * far as it has room, and comes back while playing and the sound has not ended.
     */
    private void pump(@NonNull CodecState state) {
        final MediaCodec codec = state.codec;
        if (!state.playing || state.released || codec == null || state.source == null) {
            return;
        }
        for (int i = 0; i < MAX_BUFFERS_PER_PUMP && !state.inputEos; ++i) {
            if (state.inputIndex < 0) {
                state.inputIndex = codec.dequeueInputBuffer(0);
                if (state.inputIndex < 0) {
                    break;
                }
            }
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            final int r = state.source.readSample(false, codec.getInputBuffer(state.inputIndex), info);
            if (r == MediaCodecExtractorApi.SAMPLE_NOT_READY) {
                break;
            }
            if (r == MediaCodecExtractorApi.SAMPLE_END) {
                codec.queueInputBuffer(state.inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                state.inputEos = true;
            } else {
                codec.queueInputBuffer(state.inputIndex, 0, r, info.presentationTimeUs, info.flags);
            }
            state.inputIndex = -1;
        }
        for (int i = 0; i < MAX_BUFFERS_PER_PUMP; ++i) {
            if (state.outputIndex < 0) {
                final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                final int index = codec.dequeueOutputBuffer(info, 0);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    applyOutputFormat(state, codec.getOutputFormat());
                    continue;
                }
                if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    continue;
                }
                if (index < 0) {
                    break;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    state.outputEos = true;
                }
                final ByteBuffer output = codec.getOutputBuffer(index);
                if (output == null || info.size <= 0
                        || info.presentationTimeUs < state.source.getPosition() - LATE_US) {
                    codec.releaseOutputBuffer(index, false);
                    continue;
                }
                output.position(info.offset);
                output.limit(info.offset + info.size);
                state.outputIndex = index;
                state.outputBuffer = output;
            }
            final ByteBuffer output = state.outputBuffer;
            if (output != null && state.audioTrack != null) {
                final int written = state.audioTrack.write(output, output.remaining(), AudioTrack.WRITE_NON_BLOCKING);
                if (written > 0) {
                    state.pendingFrames += written / (2 * Math.max(state.channelCount, 1));
                }
                if (written >= 0 && output.hasRemaining()) {
                    // The track is full; the rest goes next round.
                    break;
                }
            }
            codec.releaseOutputBuffer(state.outputIndex, false);
            state.outputIndex = -1;
            state.outputBuffer = null;
        }
        if (!(state.outputEos && state.outputIndex < 0)) {
            schedulePump(state);
        }
    }
}
