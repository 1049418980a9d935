package com.elvovia.ad;

interface SizeListener {

    /**
     * Receives a width and a height in that order.
     */
    void onSize(final int width, final int height);
}
