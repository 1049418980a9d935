package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.view.Surface;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.exception.AdException;

/**
 * Plays one cached movie onto a Surface; positions and durations are in milliseconds. The
 * listeners are set before prepare.
 */
interface MoviePlayer {
    interface OnPreparedListener {
        void onPrepared(MoviePlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(MoviePlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(MoviePlayer mp);
    }

    /**
     * Returns true when the error was handled.
     */
    interface OnErrorListener {
        boolean onError(MoviePlayer mp, AdException e);
    }

    /**
     * Told when playback stops because the movie is not downloaded far enough, and when enough
     * is downloaded again to go on.
     */
    interface OnMovieStallListener {
        void onMovieStall(MoviePlayer mp);

        void onMovieRecoverable(MoviePlayer mp);
    }

    void prepare(CachedFile file, @NonNull Surface surface) throws AdException;

    void start();

    void pause();

    void release();

    /**
     * Runs completion once the seek is done.
     */
    void seekTo(int msec, Runnable completion);

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    int getVideoTrackIndex();

    void setSoundEnabled(boolean enabled);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnMovieStallListener(OnMovieStallListener listener);
}
