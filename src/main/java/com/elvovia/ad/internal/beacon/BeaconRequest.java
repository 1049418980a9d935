/*
 * Combines two signals: the play position from onTimeUpdate and onViewThrough, and visibility
 * samples with wall-clock times from onProgress. Each method updates state under the object's
 * lock, then calls fireIfMet, which checks every condition and sets fired only once. The callback
 * runs outside the lock, so a slow callback does not hold it. pause clears the visible streak and
 * keeps it cleared until the next onTimeUpdate.
 */
package com.elvovia.ad.internal.beacon;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.beacon.BeaconLink;
import com.elvovia.ad.internal.logger.AdLogger;

/**
 * Watches one beacon link of an ad and calls its callback once, when playback has reached the
 * link's play time while the ad has stayed at least the link's viewable ratio visible for the
 * link's viewable time without a break.
 */
public final class BeaconRequest {

    public interface BeaconCallback {
        void onBeacon(long position, @NonNull BeaconLink link);
    }

    private final AdLogger logger;
    private final BeaconLink link;
    private final BeaconCallback callback;
    private final AdId adId;
    // last play position in ms, passed to the callback
    private int position = 0;
    private boolean playTimeReached;
    // wall-clock ms of the last visibility report
    private long lastTimeMs = 0;
    // wall-clock ms since when the ad has been visible enough without a break; -1 when it is not
    private long visibleSinceMs = -1;
    // after a pause, visibility counts again only once playback moves
    private boolean paused = false;
    private boolean fired = false;

    public BeaconRequest(final AdLogger logger, final BeaconLink link, final BeaconCallback callback, final AdId adId) {
        this.logger = logger;
        this.link = link;
        this.callback = callback;
        this.adId = adId;
        // A link at play time zero or below counts as reached before any update arrives.
        this.playTimeReached = link.playTimeMs <= 0;
    }

    void onTimeUpdate(final int position) {
        synchronized (this) {
            this.position = position;
            // Any position update means playback moved, so visibility may count again after a
            // pause.
            this.paused = false;
            // playTimeReached only ever turns true, so a later seek backwards does not undo it.
            if (position >= link.playTimeMs) {
                playTimeReached = true;
            }
        }
        fireIfMet();
    }

    /**
     * Playback has ended, so the link's play time counts as reached.
     */
    void onViewThrough(final int position) {
        synchronized (this) {
            this.position = position;
            playTimeReached = true;
        }
        fireIfMet();
    }

    /**
     * The ad is ratio visible at wall-clock timeMs. A ratio that is not a number counts as not
     * visible.
     */
    void onProgress(final long timeMs, final double ratio) {
        synchronized (this) {
            lastTimeMs = timeMs;
            // Any sample below the ratio, or one taken while paused, breaks the streak; a streak
            // already running keeps its original start time.
            if (paused || !(ratio >= link.viewableRatio)) {
                visibleSinceMs = -1;
            } else if (visibleSinceMs < 0) {
                visibleSinceMs = timeMs;
            }
        }
        fireIfMet();
    }

    /**
     * Playback paused or stalled: the unbroken visible time starts over once playback moves again.
     */
    void pause() {
        synchronized (this) {
            paused = true;
            visibleSinceMs = -1;
        }
    }

    private void fireIfMet() {
        final int firedPosition;
        synchronized (this) {
            // Visible time is measured up to the last sample. Example: with viewableTimeMs 2000
            // and a streak from 10000, a sample at 11500 gives 1500 < 2000, so nothing happens
            // yet, while a sample at 12000 fires. With viewableTimeMs 0, the first visible sample
            // fires.
            if (fired || !playTimeReached || visibleSinceMs < 0
                    || lastTimeMs - visibleSinceMs < link.viewableTimeMs) {
                return;
            }
            // Set under the lock, so concurrent callers fire the callback at most once.
            fired = true;
            firedPosition = position;
        }
        logger.log("beacon link " + link.id + " of ad " + adId.campaignId + "/" + adId.creativeId
                + " met at " + firedPosition + " ms");
        callback.onBeacon(firedPosition, link);
    }
}
