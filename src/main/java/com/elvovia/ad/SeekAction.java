/*
 * Restarts the extractor's runner at seekPosition. prepareSeek runs first. If the runner already
 * reports that position, it starts again at once; otherwise the given MediaCodecAction runs and
 * gets the restart as its completion callback.
 */
package com.elvovia.ad;

final class SeekAction implements Callback<AdHolder> {
    final MediaCodecExtractorThread extractor;
    final long seekPosition;
    final Runnable onSeeked;
    final MediaCodecExtractorThread.MediaCodecAction action;

    SeekAction(MediaCodecExtractorThread extractor, long seekPosition, Runnable onSeeked, MediaCodecExtractorThread.MediaCodecAction action) {
        this.extractor = extractor;
        this.seekPosition = seekPosition;
        this.onSeeked = onSeeked;
        this.action = action;
    }

    @Override
    public final void onResult(AdHolder holder) {
        // prepareSeek always runs first. start and onSeeked follow either at once or after the
        // action completes.
        if (holder.runner != null) {
            holder.runner.prepareSeek(seekPosition);
            // The holder is checked again because action may call back after a release has cleared
            // the runner; then neither start nor onSeeked runs, just as when there was no runner
            // to begin with.
            Callback<AdHolder> intermediate = new Callback<AdHolder>() {
                @Override
                public final void onResult(AdHolder holder) {
                    if (holder.runner != null) {
                        holder.runner.start();
                        onSeeked.run();
                    }
                }
            };
            // Exact equality: the action is skipped only when the runner already sits at
            // seekPosition.
            if (holder.runner.getPosition() == seekPosition) {
                intermediate.onResult(holder);
            } else {
                action.execute(intermediate);
            }
        }
    }
}
