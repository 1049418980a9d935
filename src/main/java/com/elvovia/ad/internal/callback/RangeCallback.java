/*
 * A one-shot latch over a byte range. The done flag, checked and set under the object's lock,
 * decides whether onReady or onFailed wins, and the chosen Runnable runs after the lock is
 * released. start plays no part in the checks here; only end decides readiness.
 */
package com.elvovia.ad.internal.callback;

/**
 * Waits on a cached file for the bytes [start, end): onReady runs once they are downloaded or the
 * whole file is, onFailed once the download fails. Exactly one of them runs, at most once. The
 * file holding it in its pendingCallbacks calls onProgress after each write and on completion,
 * and onError on failure, and drops it when either returns or has run.
 */
public final class RangeCallback {
    public final int start;
    public final int end;
    private final Runnable onReady;
    private final Runnable onFailed;
    private boolean done = false;

    public RangeCallback(int start, int end, Runnable onReady, Runnable onFailed) {
        this.start = start;
        this.end = end;
        this.onReady = onReady;
        this.onFailed = onFailed;
    }

    /**
     * Runs onReady and returns true when downloadedBytes reach end or the file is complete;
     * returns true without running anything when it already finished.
     */
    public boolean onProgress(int downloadedBytes, boolean completed) {
        synchronized (this) {
            if (done) {
                return true;
            }
            // Example: with end 4096, 3000 downloaded bytes keep waiting, while 4096 bytes, or
            // completed with any count, run onReady.
            if (!completed && downloadedBytes < end) {
                return false;
            }
            done = true;
        }
        onReady.run();
        return true;
    }

    /**
     * Runs onFailed unless the callback already finished.
     */
    public void onError() {
        synchronized (this) {
            if (done) {
                return;
            }
            // Marking done before running onFailed stops a later onProgress from also running
            // onReady.
            done = true;
        }
        onFailed.run();
    }
}
