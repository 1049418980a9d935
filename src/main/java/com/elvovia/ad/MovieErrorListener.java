/*
 * Handles player errors for a MovieAdView. The MediaPlayerException case below releases the player
 * and prepares a new one, up to three times per TextureView build. Every other error, and that one
 * once retries run out, sets both states to -1 and reports onError with the current position; true
 * is returned on every path.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.exception.AdException;

final class MovieErrorListener implements MoviePlayer.OnErrorListener {
    final MovieAdView movieAdView;

    MovieErrorListener(MovieAdView _movieAdView) {
        this.movieAdView = _movieAdView;
    }

    @Override
    public boolean onError(final MoviePlayer mp, AdException e) {
        try {
            // On error -38 the player is released and, a limited number of times, prepared again.
            if (e instanceof MediaPlayerException) {
                MediaPlayerException mpe = (MediaPlayerException) e;
                if (mpe.what == -38 && mpe.extra == 0) {
                    mp.release();
                    // The player is released before the count check, and errorRetryCount is reset
                    // only by createTextureView, so a fourth such failure falls through to the
                    // error path.
                    if (movieAdView.errorRetryCount < 3) {
                        ++movieAdView.errorRetryCount;
                        MovieAdView.prepareMovie(movieAdView, null);
                        return true;
                    }
                }
            }
            synchronized (movieAdView.lock) {
                movieAdView.playerState = -1;
                movieAdView.playbackState = -1;
            }
            movieAdView.notifyError(e);
        } catch (Throwable ee) {
            ErrorReporter.reportError(ee);
        }

        return true;
    }
}
