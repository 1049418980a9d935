/*
 * Runs on the extractor's AdHolder to release and clear the current runner, then signals
 * onReleased.
 */
package com.elvovia.ad;

final class ReleaseDecoderAction implements Callback<AdHolder> {
    final MediaCodecExtractorThread extractor;
    /**
     * Runs on the same thread as onResult, after the runner is gone.
     */
    final Runnable onReleased;

    ReleaseDecoderAction(MediaCodecExtractorThread extractor, Runnable onReleased) {
        this.extractor = extractor;
        this.onReleased = onReleased;
    }

    @Override
    public final void onResult(AdHolder holder) {
        // Clearing the field makes later callbacks no-ops.
        if (holder.runner != null) {
            holder.runner.release();
            holder.runner = null;
        }
        // Runs even when nothing was loaded.
        onReleased.run();
    }
}
