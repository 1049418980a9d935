/*
 * Registered as the seek-complete listener but ignores the event; seekThen uses the callback
 * passed to MoviePlayer.seekTo instead.
 */
package com.elvovia.ad;

final class MovieSeekListener implements MoviePlayer.OnSeekCompleteListener {
    final MovieAdView movieAdView;

    MovieSeekListener(MovieAdView _movieAdView) {
        this.movieAdView = _movieAdView;
    }

    @Override
    public final void onSeekComplete(MoviePlayer mp) {
    }
}
