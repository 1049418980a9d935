package com.elvovia.ad;

interface ByteCountListener {

    /**
     * Told once when playback stalls, with the position in ms.
     */
    void onStall(final long positionMs);
}
