/*
 * Tracks buffering stalls. A stall sets isStalled, which stops onTimerUpdate from starting
 * playback, reports onStall with the player's position and shows the spinner. Recovery clears
 * isStalled, sets needsResume so that the next start reports onRecover instead of onResume, and
 * hides the spinner; spinner changes happen outside the lock.
 */
package com.elvovia.ad;

import android.view.View;

final class MovieStallListener implements MoviePlayer.OnMovieStallListener {
    final MovieAdView movieAdView;

    MovieStallListener(MovieAdView _movieAdView) {
        this.movieAdView = _movieAdView;
    }

    @Override
    final public void onMovieRecoverable(final MoviePlayer mp) {
        synchronized (movieAdView.lock) {
            movieAdView.isStalled = false;
            movieAdView.needsResume = true;
        }
        movieAdView.loadingSpinner.setVisibility(View.GONE);
    }

    @Override
    final public void onMovieStall(final MoviePlayer mp) {
        synchronized (movieAdView.lock) {
            movieAdView.isStalled = true;
        }
        movieAdView.eventSender.onStall(mp.getCurrentPosition());
        movieAdView.loadingSpinner.setVisibility(View.VISIBLE);
    }
}
