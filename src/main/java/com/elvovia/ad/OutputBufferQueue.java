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
    boolean eos = false;

    @Nullable
    MediaCodec codec;
}
