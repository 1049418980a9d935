/*
 * Pairs a loaded ad with its format, plus a timestamp and active flag that are read and written
 * only under the holder's own lock.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;

final class AdHolder2 {

    @NonNull
    final Ad ad;
    @NonNull
    final FiveAdFormat format;

    private long timestamp;
    private boolean active;

    AdHolder2(@NonNull final Ad ad, @NonNull final FiveAdFormat format) {
        this.ad = ad;
        this.format = format;
        // Starts active; nothing in this class sets the flag back to true after deactivate.
        this.active = true;
        this.timestamp = 0;
    }

    synchronized final long getTimestamp() {
        return timestamp;
    }

    synchronized final void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    synchronized final boolean isActive() {
        return active;
    }

    synchronized final void deactivate() {
        active = false;
    }
}
