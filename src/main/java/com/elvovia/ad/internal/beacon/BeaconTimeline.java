/*
 * Fans each event out to every BeaconRequest in list order. Each request decides alone whether its
 * link is met, so one update may fire several callbacks in sequence on the caller's thread.
 */
package com.elvovia.ad.internal.beacon;

import java.util.ArrayList;
import java.util.List;

/**
 * The beacon requests of a shown ad, fed together with its play position, its visibility and its
 * view-through.
 */
public final class BeaconTimeline {
    private final List<BeaconRequest> requests;

    public BeaconTimeline(final List<BeaconRequest> requests) {
        // Copies the list, so later changes to the caller's list neither add nor remove requests.
        this.requests = new ArrayList<BeaconRequest>(requests);
    }

    public void onTimeUpdate(final int position) {
        for (final BeaconRequest request : requests) {
            request.onTimeUpdate(position);
        }
    }

    public void onViewThrough(final int position) {
        for (final BeaconRequest request : requests) {
            request.onViewThrough(position);
        }
    }

    /**
     * The ad is ratio visible at wall-clock timeMs.
     */
    public void onProgress(final long timeMs, final double ratio) {
        for (final BeaconRequest request : requests) {
            request.onProgress(timeMs, ratio);
        }
    }

    /**
     * Resets the unbroken visible time of every request.
     */
    public void pause() {
        for (final BeaconRequest request : requests) {
            request.pause();
        }
    }
}
