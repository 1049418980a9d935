package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.callback.ErrorCallback;
import com.elvovia.ad.internal.callback.SeekCallback;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Reads a movie that may still be downloading, through one MediaExtractor for its video track and
 * one for its audio track over the same MediaCodecSource. Its own loader thread reads ahead into a
 * bounded queue per track, from which the video renderer and the audio player take samples without
 * blocking; a read of bytes not downloaded yet blocks only the loader thread.
 */
@TargetApi(Build.VERSION_CODES.M)
final class MediaCodecRunner implements MediaCodecExtractorApi {
    // Read-ahead limits per track, in samples. A pending stall recovery lifts the video limit.
    private static final int MAX_VIDEO_SAMPLES = 120;
    private static final int MAX_AUDIO_SAMPLES = 240;
    // Sample buffer sizes when the track's format gives no maximum sample size.
    private static final int DEFAULT_VIDEO_SAMPLE_SIZE = 1024 * 1024;
    private static final int DEFAULT_AUDIO_SAMPLE_SIZE = 64 * 1024;

    private static final class Sample {
        final byte[] data;
        final long timeUs;
        final int flags;

        Sample(byte[] data, long timeUs, int flags) {
            this.data = data;
            this.timeUs = timeUs;
            this.flags = flags;
        }
    }

    @NonNull
    private final MediaCodecSource source;
    private final Object lock = new Object();

    // Written by the loader before startWithCallback's callback runs.
    @Nullable
    private volatile MediaFormat videoFormat;
    @Nullable
    private volatile MediaFormat audioFormat;
    private volatile int videoTrackIndex = -1;
    // Presentation time of the video frame on screen.
    private volatile long position = 0;

    // access only inside lock.
    private final ArrayDeque<Sample> videoSamples = new ArrayDeque<>();
    private final ArrayDeque<Sample> audioSamples = new ArrayDeque<>();
    private boolean hasVideo = false;
    private boolean hasAudio = false;
    private boolean videoEnd = false;
    private boolean audioEnd = false;
    // Time of the last sample read into each queue.
    private long videoReadUs = 0;
    private long audioReadUs = 0;
    // prepareSeek stops reading ahead, start resumes it.
    private boolean reading = true;
    private long pendingSeekUs = -1;
    // Bumped by each seek, so a sample read for the old position is dropped.
    private int generation = 0;
    private boolean released = false;
    @Nullable
    private SeekCallback recoveryCallback;
    private long recoveryUs;
    @Nullable
    private ErrorCallback errorCallback;
    private boolean loaderStarted = false;

    MediaCodecRunner(@NonNull MediaCodecSource source) {
        this.source = source;
    }

    @Override
    public void start() {
        synchronized (lock) {
            reading = true;
            lock.notifyAll();
        }
    }

    /**
     * Moves both tracks to the sync sample at or before mediaTimeMicroSec and drops what was read
     * ahead; reading stays stopped until start. Does nothing when the frame on screen is already
     * at that time.
     */
    @Override
    public void prepareSeek(long mediaTimeMicroSec) {
        synchronized (lock) {
            if (released || mediaTimeMicroSec == position) {
                return;
            }
            reading = false;
            pendingSeekUs = mediaTimeMicroSec;
            ++generation;
            videoSamples.clear();
            audioSamples.clear();
            videoEnd = !hasVideo;
            audioEnd = !hasAudio;
            videoReadUs = mediaTimeMicroSec;
            audioReadUs = mediaTimeMicroSec;
            lock.notifyAll();
        }
    }

    /**
     * Waits until the movie is read up to mediaTimeMicroSec (or to its end), then calls
     * onRecovered; calls onFailure when the runner is released or fails first. A newer call
     * replaces a waiting one, which fails.
     */
    @Override
    public void seekTo(long mediaTimeMicroSec, SeekCallback callback) {
        SeekCallback failed = null;
        boolean recovered = false;
        synchronized (lock) {
            if (released) {
                failed = callback;
            } else if (isReadTo(mediaTimeMicroSec)) {
                recovered = true;
            } else {
                failed = recoveryCallback;
                recoveryCallback = callback;
                recoveryUs = mediaTimeMicroSec;
                lock.notifyAll();
            }
        }
        if (failed != null) {
            failed.onFailure();
        }
        if (recovered) {
            callback.onRecovered();
        }
    }

    /**
     * A new part of the file was cached: a read waiting for it goes on.
     */
    @Override
    public void loadPartial(PartialCache pac, ErrorCallback callbackHandler) {
        source.wake();
    }

    /**
     * Same as loadPartial.
     */
    @Override
    public void appendPartial(PartialCache pac, ErrorCallback callbackHandler) {
        source.wake();
    }

    /**
     * Opens the movie on the loader thread, which may wait until its header is downloaded. Then
     * callback runs there and reading ahead begins; a failure goes to callbackHandler instead.
     */
    @Override
    public void startWithCallback(final Runnable callback, ErrorCallback callbackHandler) {
        synchronized (lock) {
            if (released || loaderStarted) {
                return;
            }
            loaderStarted = true;
            errorCallback = callbackHandler;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(callback);
            }
        }, "com.elvovia.ad.MediaCodecRunner").start();
    }

    /**
     * Stops the loader, which then releases the extractors. A waiting seekTo fails.
     */
    @Override
    public void release() {
        final SeekCallback failed;
        synchronized (lock) {
            if (released) {
                return;
            }
            released = true;
            failed = recoveryCallback;
            recoveryCallback = null;
            videoSamples.clear();
            audioSamples.clear();
            lock.notifyAll();
        }
        // Ends a read that waits for the download.
        source.release();
        if (failed != null) {
            failed.onFailure();
        }
    }

    /**
     * The video track's format, null without video.
     */
    @Override
    public MediaFormat getVideoFormat() {
        return videoFormat;
    }

    /**
     * The audio track's format, null without audio.
     */
    @Override
    public MediaFormat getAudioFormat() {
        return audioFormat;
    }

    /**
     * The video track's index in the movie, -1 without video.
     */
    @Override
    public int getVideoTrackIndex() {
        return videoTrackIndex;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public void setPosition(long presentationTimeUs) {
        position = presentationTimeUs;
    }

    @Override
    public int readSample(boolean video, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        final Sample s;
        synchronized (lock) {
            if (released) {
                return SAMPLE_END;
            }
            s = video ? videoSamples.poll() : audioSamples.poll();
            if (s == null) {
                return (video ? videoEnd : audioEnd) ? SAMPLE_END : SAMPLE_NOT_READY;
            }
            // There is room in the queue again.
            lock.notifyAll();
        }
        buffer.clear();
        buffer.put(s.data);
        info.set(0, s.data.length, s.timeUs, s.flags);
        return s.data.length;
    }

    // Must run under lock.
    private boolean isReadTo(long timeUs) {
        if (hasVideo) {
            return videoEnd || videoReadUs >= timeUs;
        }
        return audioEnd || audioReadUs >= timeUs;
    }

    // Must run under lock.
    private boolean canRead(boolean video) {
        if (video) {
            return hasVideo && !videoEnd && (videoSamples.size() < MAX_VIDEO_SAMPLES
                    || (recoveryCallback != null && videoReadUs < recoveryUs));
        }
        return hasAudio && !audioEnd && audioSamples.size() < MAX_AUDIO_SAMPLES;
    }

    private void reportError(ErrorCode errorCode) {
        final ErrorCallback handler;
        synchronized (lock) {
            if (released) {
                return;
            }
            handler = errorCallback;
        }
        if (handler != null) {
            handler.onError(errorCode);
        }
    }

    /**
     * The loader thread: opens the extractors, then reads samples into the queues, the track that
     * is read less far first, until released.
     */
    private void load(Runnable onOpened) {
        MediaExtractor first = null;
        MediaExtractor video = null;
        MediaExtractor audio = null;
        try {
            first = new MediaExtractor();
            first.setDataSource(source);
            int videoTrack = -1;
            int audioTrack = -1;
            for (int i = 0; i < first.getTrackCount(); ++i) {
                final String mime = first.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (videoTrack < 0 && mime.startsWith("video/")) {
                    videoTrack = i;
                } else if (audioTrack < 0 && mime.startsWith("audio/")) {
                    audioTrack = i;
                }
            }
            if (videoTrack < 0 && audioTrack < 0) {
                throw new IOException("No video or audio track");
            }
            if (videoTrack >= 0) {
                video = first;
                video.selectTrack(videoTrack);
            }
            if (audioTrack >= 0) {
                if (video == null) {
                    audio = first;
                } else {
                    // A second extractor, so each reads its own track in order.
                    audio = new MediaExtractor();
                    audio.setDataSource(source);
                }
                audio.selectTrack(audioTrack);
            }
            videoTrackIndex = videoTrack;
            videoFormat = video != null ? video.getTrackFormat(videoTrack) : null;
            audioFormat = audio != null ? audio.getTrackFormat(audioTrack) : null;
            synchronized (lock) {
                hasVideo = video != null;
                hasAudio = audio != null;
                videoEnd = !hasVideo;
                audioEnd = !hasAudio;
            }
        } catch (Throwable e) {
            // Also reached when release ended a read during opening; then nothing is reported.
            final ErrorCode sourceError = source.getError();
            reportError(sourceError != null ? sourceError : ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_DATA_EXTRACTOR_ERROR);
            releaseExtractors(video, audio);
            if (first != null && first != video && first != audio) {
                first.release();
            }
            return;
        }

        onOpened.run();

        try {
            readLoop(video, audio);
        } catch (Throwable e) {
            final ErrorCode sourceError = source.getError();
            reportError(sourceError != null ? sourceError : ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_DATA_EXTRACTOR_ERROR);
        } finally {
            releaseExtractors(video, audio);
        }
    }

    private void readLoop(@Nullable MediaExtractor video, @Nullable MediaExtractor audio)
            throws InterruptedException {
        final ByteBuffer videoBuffer = ByteBuffer.allocate(sampleBufferSize(videoFormat, DEFAULT_VIDEO_SAMPLE_SIZE));
        final ByteBuffer audioBuffer = ByteBuffer.allocate(sampleBufferSize(audioFormat, DEFAULT_AUDIO_SAMPLE_SIZE));
        while (true) {
            final int gen;
            final long seekUs;
            boolean readVideo = false;
            synchronized (lock) {
                while (!released && pendingSeekUs < 0 && !(reading && (canRead(true) || canRead(false)))) {
                    lock.wait();
                }
                if (released) {
                    return;
                }
                gen = generation;
                seekUs = pendingSeekUs;
                pendingSeekUs = -1;
                if (seekUs < 0) {
                    // The track read less far goes first, so both stay near each other.
                    readVideo = canRead(true) && (!canRead(false) || videoReadUs <= audioReadUs);
                }
            }
            if (seekUs >= 0) {
                if (video != null) {
                    video.seekTo(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
                if (audio != null) {
                    audio.seekTo(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
                continue;
            }

            final MediaExtractor extractor = readVideo ? video : audio;
            final ByteBuffer buffer = readVideo ? videoBuffer : audioBuffer;
            buffer.clear();
            // May wait until the sample's bytes are downloaded.
            final int size = extractor.readSampleData(buffer, 0);
            Sample sample = null;
            if (size >= 0) {
                final byte[] data = new byte[size];
                System.arraycopy(buffer.array(), buffer.arrayOffset(), data, 0, size);
                // Only the sync flag carries over; the extractor's other flags mean other things
                // to a codec.
                final int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                sample = new Sample(data, extractor.getSampleTime(), flags);
                extractor.advance();
            }
            // A failed download also ends the read, as an error rather than the track's end.
            final ErrorCode failure = sample == null ? source.getError() : null;

            SeekCallback recovered = null;
            synchronized (lock) {
                if (released) {
                    return;
                }
                if (gen != generation) {
                    // A seek came meanwhile; this sample belongs to the old position.
                    continue;
                }
                if (sample == null) {
                    if (readVideo) {
                        videoEnd = true;
                    } else {
                        audioEnd = true;
                    }
                } else if (readVideo) {
                    videoSamples.add(sample);
                    videoReadUs = Math.max(videoReadUs, sample.timeUs);
                } else {
                    audioSamples.add(sample);
                    audioReadUs = Math.max(audioReadUs, sample.timeUs);
                }
                if (recoveryCallback != null && failure == null && isReadTo(recoveryUs)) {
                    recovered = recoveryCallback;
                    recoveryCallback = null;
                }
            }
            if (failure != null) {
                reportError(failure);
                release();
                return;
            }
            if (recovered != null) {
                recovered.onRecovered();
            }
        }
    }

    private static int sampleBufferSize(@Nullable MediaFormat format, int defaultSize) {
        if (format != null && format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            return format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        }
        return defaultSize;
    }

    private static void releaseExtractors(@Nullable MediaExtractor video, @Nullable MediaExtractor audio) {
        if (video != null) {
            video.release();
        }
        if (audio != null && audio != video) {
            audio.release();
        }
    }
}
