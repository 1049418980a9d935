package com.elvovia.ad;

interface SizeListener {

    /**
     * Receives the play position and the duration in ms, in that order.
     */
    void onTimeUpdate(final int timeMs, final int durationMs);
}
