package com.elvovia.ad;

/**
 * The states of MoatTrackerBridge, as returned by MoatTrackerBridge.getState().
 */
final class MoatStateConstants {
    // start has not run yet.
    static final int INITIAL = 0;
    // The library is absent, the context is no Application, or starting it failed.
    static final int UNSUPPORTED = 1;
    // The library started; tracking may begin.
    static final int STARTED = 2;
    // Tracking is turned off, so the library was not started.
    static final int DISABLED = 3;

    private MoatStateConstants() {
    }
}
