/*
 * Holds the ad's file store and an error callback, and queues work as callbacks on the shared
 * AdHolder through post. loadPartial defers handing a partial cache, with that callback, to the
 * loaded runner.
 */
package com.elvovia.ad;

import android.media.MediaFormat;

import com.elvovia.ad.internal.callback.ErrorCallback;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;

/**
 * Every callback posted here receives the single AdHolder created in the constructor. A null
 * holder.runner means no runner is loaded.
 */
class MediaCodecExtractorThread extends HandlerExecutor<AdHolder> {
    interface MediaFormatListener {
        void onMediaFormat(int trackIndex, MediaFormat videoFormat, MediaFormat audioFormat);
    }

    interface MediaCodecAction {
        void execute(Callback<AdHolder> c);
    }

    final AdFileStore dataSource;
    final ErrorCallback callbackHandler;

    MediaCodecExtractorThread(Thread.UncaughtExceptionHandler eh, AdFileStore dataSource, ErrorCallback callbackHandler) {
        super("com.elvovia.ad.MediaCodecExtractor", new AdHolder(), eh);
        this.dataSource = dataSource;
        this.callbackHandler = callbackHandler;
    }

    /**
     * The runner check happens when the posted callback runs, so it sees the holder at that time,
     * not when loadPartial was called.
     */
    final void loadPartial(final PartialCache pac) {
        post(new Callback<AdHolder>() {
            @Override
            public final void onResult(AdHolder holder) {
                if (holder.runner != null) {
                    holder.runner.loadPartial(pac, callbackHandler);
                }
            }
        });
    }
}
