package com.elvovia.ad;

/**
 * A layout that places the ad's movie view among its own elements.
 */
interface MovieContainer {
    void addMovieView(AdViewBase2 movieView);
}
