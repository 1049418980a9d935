/*
 * Finishes preparation: stores the duration and calls seekThen. With playerState still 1, canPlay
 * is false, so it only runs the action, and only if no seek is in flight. That action sets both
 * states to 2, adds the view to the update timer so onTimerUpdate starts driving it, and runs the
 * optional runnable given to prepareMovie.
 */
package com.elvovia.ad;

final class MoviePreparedListener implements MoviePlayer.OnPreparedListener {
    final MovieAdView movieAdView;
    final Runnable runnable;

    MoviePreparedListener(MovieAdView _movieAdView, Runnable _runnable) {
        this.movieAdView = _movieAdView;
        this.runnable = _runnable;
    }

    @Override
    public final void onPrepared(final MoviePlayer mp) {
        try {
            movieAdView.duration = mp.getDuration();

            movieAdView.seekThen(new Runnable() {
                @Override
                public void run() {
                    movieAdView.playerState = 2;
                    movieAdView.playbackState = 2;
                    movieAdView.updateTimer.addAdView(movieAdView);

                    if (runnable != null) {
                        runnable.run();
                    }
                }
            });
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
    }
}
