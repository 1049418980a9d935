package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.PriorityQueue;

/**
 * media codec 의 출력 버퍼 상태.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class OutputBufferQueue {
    /**
     * Pairs an output buffer index with its BufferInfo. The queue head is the buffer with the
     * earliest presentationTimeUs.
     */
    static final class PendingBuffer implements Comparable {
        final int bufferIndex;
        final MediaCodec.BufferInfo info;

        PendingBuffer(int bufferIndex, MediaCodec.BufferInfo info) {
            this.bufferIndex = bufferIndex;
            this.info = info;
        }

        // presentation time 순으로 정렬한다.
        @Override
        public final int compareTo(@NonNull Object o) {
            PendingBuffer other = (PendingBuffer) o;
            return (int) (info.presentationTimeUs - other.info.presentationTimeUs);
        }
    }

    long endPresentationTimeUs;
    long presentationTimeUs;

    boolean outputEos;

    /**
     * PriorityQueue is not synchronized, so concurrent access needs outside locking. Iteration
     * order is not presentation order; only poll and peek follow it.
     */
    final PriorityQueue<PendingBuffer> pendingBuffers = new PriorityQueue<>();
    long decodedFrames = 0;
    long renderedFrames = 0;
    int inputIndex = 0;
    boolean inputEos = false;

    @Nullable
    MediaCodec codec;

    // Where the decoder takes its samples from; set with codec.
    @Nullable
    MediaCodecExtractorApi source;
    long durationUs = 0;
    // totalTime of the last animator tick, -1 until the next tick anchors the clock anew.
    long lastTotalTimeMs = -1;
    // While a seek waits for its first frame, frames before this time are dropped; -1 otherwise.
    long seekTargetUs = -1;
    // The source had no sample when the decoder wanted one.
    boolean starved = false;
    // A stall was reported and the clock has not been anchored since.
    boolean stalled = false;
    // The end was reported.
    boolean finished = false;
}
