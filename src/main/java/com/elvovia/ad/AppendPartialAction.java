/*
 * Callback that, given the extractor's shared AdHolder, passes the partial cache and the
 * extractor's error handler to the loaded runner's appendPartial, and does nothing when no runner
 * is loaded.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.movie.partialcache.PartialCache;

final class AppendPartialAction implements Callback<AdHolder> {
    final MediaCodecExtractorThread extractor;
    final PartialCache partial;

    AppendPartialAction(final MediaCodecExtractorThread extractor, final PartialCache partial) {
        this.extractor = extractor;
        this.partial = partial;
    }

    @Override
    public final void onResult(AdHolder holder) {
        if (holder.runner != null) {
            holder.runner.appendPartial(partial, extractor.callbackHandler);
        }
    }
}
