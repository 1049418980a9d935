/*
 * Handles the end of playback. Under the view's lock it sets both states to 5 and completed,
 * snapshots the last frame and releases the player while keeping the TextureView, then reports
 * view-through outside the lock. With completed set, getCurrentPosition returns the duration and
 * createTextureView builds no new view.
 */
package com.elvovia.ad;

final class MovieCompletionListener implements MoviePlayer.OnCompletionListener {
    final MovieAdView movieAdView;

    MovieCompletionListener(MovieAdView _movieAdView) {
        this.movieAdView = _movieAdView;
    }

    @Override
    public void onCompletion(final MoviePlayer mp) {
        try {
            synchronized (movieAdView.lock) {
                movieAdView.playerState = 5;
                movieAdView.playbackState = 5;
                movieAdView.completed = true;

                // keep the last frame on screen, then release the player
                movieAdView.showLastFrame();
                movieAdView.releaseMovie();
            }
            movieAdView.notifyEnded();
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
    }
}
