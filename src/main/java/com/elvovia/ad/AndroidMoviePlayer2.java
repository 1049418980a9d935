/*
 * Adapts one android.media.MediaPlayer to the MoviePlayer interface. Each MoviePlayer listener is
 * wrapped so that its callback receives this adapter, and any Throwable the listener throws goes
 * to ErrorReporter instead of escaping into MediaPlayer. Callers set the error and prepared
 * listeners and then call prepare, which loads the cached file asynchronously. Playback calls pass
 * straight through.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

import java.io.File;
import java.io.IOException;

/**
 * Movie player backed by Android's MediaPlayer.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class AndroidMoviePlayer2 implements MoviePlayer {

  private final MediaPlayer mediaPlayer;
  /**
   * Set only by setOnErrorListener, and prepare reports its failures here, so that listener must
   * be set before prepare is called.
   */
  private MoviePlayer.OnErrorListener errorListener;

  @Override
  public final void prepare(final CachedFile cachedFile, @NonNull final Surface surface)
      throws AdException {
    // Failures go to errorListener instead of being thrown, so a bad file and a MediaPlayer
    // failure reach the caller the same way.
    try {
      String filePath = cachedFile.getPath();
      // setReadable(true, false) makes the file readable by all users, not only its owner. A null
      // path or a failed permission change ends in the else branch without touching the player.
      if (filePath != null && new File(filePath).setReadable(true, false)) {
        mediaPlayer.setDataSource(
            cachedFile.getPath());
        mediaPlayer.setSurface(surface);
        // prepareAsync returns at once. The player is ready only when the prepared listener fires,
        // so start belongs after that callback.
        mediaPlayer.prepareAsync();
      } else {
        errorListener.onError(
            AndroidMoviePlayer2.this,
            new AdException(
                ErrorCode.FULL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED,
                "LocalCacheFile.setReadable failed",
                null));
      }
    } catch (IOException e) {
      errorListener.onError(
          AndroidMoviePlayer2.this,
          new AdException(
              ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_DATA_EXCEPTION,
              "Cannot open data source",
              e));
    } catch (IllegalStateException e) {
      // MediaPlayer throws IllegalStateException when a call does not fit its current state, for
      // example setDataSource on a player that already has a source, as on a second prepare.
      errorListener.onError(
          AndroidMoviePlayer2.this,
          new AdException(
              ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_STATE_EXCEPTION,
              "MediaPlayer throws IllegalStateException maybe short of GPU resources.",
              e));
    }

  }

  AndroidMoviePlayer2() {
    mediaPlayer = new MediaPlayer();
    // Returning false tells MediaPlayer that no info event was handled.
    mediaPlayer.setOnInfoListener(
        new MediaPlayer.OnInfoListener() {
          @Override
          public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            return false;
          }
        });
  }

  @Override
  public final void start() {
    mediaPlayer.start();
  }

  @Override
  public final void seekTo(int billedPlayerPosition, Runnable runnable) {
      // MediaPlayer seeks asynchronously, so runnable runs right after the seek is issued, not
      // when it ends. The end of the seek is reported through the seek-complete listener.
      mediaPlayer.seekTo(billedPlayerPosition);
      runnable.run();
  }

  @Override
  public final void setOnCompletionListener(final MoviePlayer.OnCompletionListener listener) {
    mediaPlayer.setOnCompletionListener(
        new MediaPlayer.OnCompletionListener() {
          @Override
          public final void onCompletion(MediaPlayer mediaPlayer) {
            try {
              listener.onCompletion(
                  AndroidMoviePlayer2.this);
            } catch (Throwable e) {
              ErrorReporter.reportError(e);
            }
          }
        });
  }

  @Override
  public final void setOnErrorListener(final MoviePlayer.OnErrorListener listener) {
    // Kept as well as registered, so that prepare reports its own failures through the same
    // listener.
    errorListener = listener;
    mediaPlayer.setOnErrorListener(
        new MediaPlayer.OnErrorListener() {
          @Override
          public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            try {
              // The what and extra codes travel in a MediaPlayerException. The return value goes
              // back to MediaPlayer, where false means the error is unhandled and the completion
              // listener is then called, which is also what the false in the catch leads to.
              return listener.onError(
                  AndroidMoviePlayer2.this,
                  new MediaPlayerException(
                      ErrorCode.FULL_CACHE_MOVIE_PLAYER_MEDIA_PLAYER_EXCEPTION, what, extra));
            } catch (Throwable e) {
              ErrorReporter.reportError(e);
              return false;
            }
          }
        });
  }

  @Override
  public final void setOnMovieStallListener(MoviePlayer.OnMovieStallListener listener) {
      // not implemented.
  }


  @Override
  public final void setOnPreparedListener(final MoviePlayer.OnPreparedListener listener) {
    mediaPlayer.setOnPreparedListener(
        new MediaPlayer.OnPreparedListener() {
          @Override
          public final void onPrepared(MediaPlayer mediaPlayer) {
            try {
              listener.onPrepared(AndroidMoviePlayer2.this);
            } catch (Throwable e) {
              ErrorReporter.reportError(e);
            }
          }
        });
  }

  @Override
  public final void setOnSeekCompleteListener(final MoviePlayer.OnSeekCompleteListener listener) {
    mediaPlayer.setOnSeekCompleteListener(
        new MediaPlayer.OnSeekCompleteListener() {
          @Override
          public final void onSeekComplete(MediaPlayer mediaPlayer) {
            try {
              listener.onSeekComplete(
                  AndroidMoviePlayer2.this);
            } catch (Throwable e) {
              ErrorReporter.reportError(e);
            }
          }
        });
  }

  @Override
  public final void setSoundEnabled(boolean enabled) {
    // Full volume or silence on both channels, with no level in between.
    final float vol = enabled ? 1.0f : 0.0f;
    mediaPlayer.setVolume(vol, vol);
  }

  @Override
  public final void pause() {
    mediaPlayer.pause();
  }

  @Override
  public final void release() {
    // Detach the surface, return the player to idle, then free it. After release, MediaPlayer
    // calls throw IllegalStateException, so this adapter cannot be reused.
    mediaPlayer.setSurface(null);
    mediaPlayer.reset();
    mediaPlayer.release();
  }

  @Override
  public final boolean isPlaying() {
    return mediaPlayer.isPlaying();
  }

  @Override
  public final int getDuration() {
    return mediaPlayer.getDuration();
  }

  @Override
  public final int getCurrentPosition() {
    return mediaPlayer.getCurrentPosition();
  }

  /**
   * MediaPlayer picks its tracks itself; which video track it plays is known from API 21 on, -1
   * before.
   */
  @Override
  public final int getVideoTrackIndex() {
    // getSelectedTrack exists only from API 21, so older devices never reach that call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO);
    }
    return -1;
  }
}
