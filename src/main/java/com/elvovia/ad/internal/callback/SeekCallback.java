package com.elvovia.ad.internal.callback;

/**
 * Answer of MediaCodecExtractorApi.seekTo, which waits until the movie is buffered up to a media
 * time: exactly one of the two methods is called, on the runner's thread.
 */
public interface SeekCallback {
    /**
     * The movie is buffered up to the requested time (or to its end).
     */
    void onRecovered();

    /**
     * The runner was released or failed before that.
     */
    void onFailure();
}
