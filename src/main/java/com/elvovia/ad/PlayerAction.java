package com.elvovia.ad;

/**
 * Run by a movie view when its playback starts again after the first start.
 */
interface PlayerAction {
    void run(MovieAdView movieAdView);
}
