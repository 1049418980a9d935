package com.elvovia.ad;

interface SizeListener {

    /**
     * Receives the play position and the duration in ms, in that order.
     */
    void onSize(final int width, final int height);
}
