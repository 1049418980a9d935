/*
 * The static steps make up one frame's work on a queue. feedInput moves samples from q.source into
 * free decoder input buffers, and drainOutput parks decoded frames in pendingBuffers. renderDue
 * picks the frame due at a clock, and show renders it and moves the source position. dropPending
 * returns every parked frame. Each step returns early when q.codec is null, as it is after a
 * release.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * The video thread: decodes the video track with MediaCodec onto the Surface and shows each frame
 * when the playback clock reaches it. Its state is bufferQueue, touched only on this thread
 * (getCurrentPosition reads endPresentationTimeUs from the main thread).
 */
@TargetApi(Build.VERSION_CODES.M)
class VideoRenderer extends HandlerExecutor<OutputBufferQueue> {
    /**
     * Told, on the video thread, when the animator should stop: done is true at the end of the
     * movie and false when there is nothing to render.
     */
    interface CompletionCallback {
        void onFinished(boolean done);
    }

    // Samples queued into the decoder per call at most.
    private static final int MAX_INPUTS_PER_CALL = 8;

    @NonNull
    final MediaCodecExtractorThread extractor;
    @NonNull
    final OutputBufferQueue bufferQueue;

    VideoRenderer(@NonNull Thread.UncaughtExceptionHandler eh, @NonNull MediaCodecExtractorThread extractor) {
        super("com.elvovia.ad.VideoRenderer", new OutputBufferQueue(), eh);
        this.extractor = extractor;
        // bufferQueue is the executor's value, the same queue every Callback on this thread
        // receives.
        this.bufferQueue = value;
    }

    /**
     * Runs runnable on this thread after the work queued before it.
     */
    final void post(@NonNull final Runnable runnable) {
        // Wrapped as a Callback so it goes through the same queue as the actions and keeps their
        // order.
        post(new Callback<OutputBufferQueue>() {
            @Override
            public void onResult(@NonNull OutputBufferQueue q) {
                runnable.run();
            }
        });
    }

    /**
     * Queues buffered samples into the decoder while it has free input buffers; sets starved when
     * the source had none ready.
     */
    static void feedInput(@NonNull OutputBufferQueue q) {
        final MediaCodec codec = q.codec;
        // Before PrepareVideoAction has set both, nothing is fed.
        if (codec == null || q.source == null) {
            return;
        }
        // Ends after MAX_INPUTS_PER_CALL samples or once end-of-stream is queued; inputEos stays
        // set, so later calls queue nothing more.
        for (int i = 0; i < MAX_INPUTS_PER_CALL && !q.inputEos; ++i) {
            if (q.inputIndex < 0) {
                // Timeout 0 never blocks; a negative index means every input buffer is busy, and
                // the call ends without touching starved.
                q.inputIndex = codec.dequeueInputBuffer(0);
                if (q.inputIndex < 0) {
                    return;
                }
            }
            final ByteBuffer input = codec.getInputBuffer(q.inputIndex);
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The result is SAMPLE_NOT_READY, SAMPLE_END, or else the byte count passed to
            // queueInputBuffer, with info holding the sample's time and flags.
            final int r = q.source.readSample(true, input, info);
            if (r == MediaCodecExtractorApi.SAMPLE_NOT_READY) {
                // The dequeued buffer is kept for the next sample.
                q.starved = true;
                return;
            }
            // Any result other than not-ready clears starved, including the end of the stream.
            q.starved = false;
            if (r == MediaCodecExtractorApi.SAMPLE_END) {
                // The end is sent as an empty buffer with time 0 and the end-of-stream flag.
                codec.queueInputBuffer(q.inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                q.inputEos = true;
            } else {
                codec.queueInputBuffer(q.inputIndex, 0, r, info.presentationTimeUs, info.flags);
            }
            // The buffer now belongs to the codec, so the next pass must dequeue a new one.
            q.inputIndex = -1;
        }
    }

    /**
     * Moves every decoded frame into pendingBuffers. While a seek waits for its first frame,
     * frames before the target are dropped.
     */
    static void drainOutput(@NonNull OutputBufferQueue q) {
        final MediaCodec codec = q.codec;
        if (codec == null) {
            return;
        }
        while (true) {
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // With timeout 0 this gives INFO_TRY_AGAIN_LATER when no frame is ready, the only way
            // out of the loop.
            final int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            if (index < 0) {
                // Format or buffers changed; the Surface takes care of both.
                continue;
            }
            final boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (end) {
                q.outputEos = true;
            }
            // An empty end-of-stream buffer is no frame; its time is often 0.
            if ((end && info.size <= 0)
                    || (!end && q.seekTargetUs >= 0 && info.presentationTimeUs < q.seekTargetUs)) {
                codec.releaseOutputBuffer(index, false);
                continue;
            }
            // A kept frame holds its output buffer until renderDue, show or dropPending releases
            // it; decodedFrames counts only kept frames.
            q.pendingBuffers.add(new OutputBufferQueue.PendingBuffer(index, info));
            ++q.decodedFrames;
        }
    }

    /**
     * Shows the latest frame whose time has come and drops the earlier ones.
     */
    static void renderDue(@NonNull OutputBufferQueue q, long clockUs) {
        final MediaCodec codec = q.codec;
        if (codec == null) {
            return;
        }
        // E.g. frames at 0, 33333 and 66666 with clockUs 50000: the first is released unseen, the
        // second is shown, the third waits.
        OutputBufferQueue.PendingBuffer due = null;
        // Stops at the first frame later than clockUs, so frames queued behind it stay even if
        // they are due.
        while (q.pendingBuffers.peek() != null
                && q.pendingBuffers.peek().info.presentationTimeUs <= clockUs) {
            if (due != null) {
                codec.releaseOutputBuffer(due.bufferIndex, false);
            }
            due = q.pendingBuffers.poll();
        }
        // With no frame due, nothing is rendered and the picture and position stay as they were.
        if (due != null) {
            show(q, due);
        }
    }

    /**
     * Renders the frame onto the Surface and makes its time the playback position.
     */
    static void show(@NonNull OutputBufferQueue q, @NonNull OutputBufferQueue.PendingBuffer frame) {
        if (q.codec == null) {
            return;
        }
        // true renders the buffer onto the configured Surface as it goes back to the codec.
        q.codec.releaseOutputBuffer(frame.bufferIndex, true);
        // VideoTimeUpdateAction reads this as the picture's time, both to anchor a new animator
        // and to detect a stall.
        q.endPresentationTimeUs = frame.info.presentationTimeUs;
        ++q.renderedFrames;
        if (q.source != null) {
            // Keeps the source's position in step with the frame on screen.
            q.source.setPosition(frame.info.presentationTimeUs);
        }
    }

    /**
     * Gives every decoded frame back to the decoder unseen.
     */
    static void dropPending(@NonNull OutputBufferQueue q) {
        OutputBufferQueue.PendingBuffer b;
        // Without a codec the entries are only removed from the queue.
        while ((b = q.pendingBuffers.poll()) != null) {
            if (q.codec != null) {
                q.codec.releaseOutputBuffer(b.bufferIndex, false);
            }
        }
    }
}
