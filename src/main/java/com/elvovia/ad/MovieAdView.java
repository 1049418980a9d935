/*
 * Plays a cached movie creative on a TextureView inside the ad view. createTextureView adds the
 * view, its surface callback wraps the SurfaceTexture in a Surface and posts prepareMovie, which
 * builds a MoviePlayer and wires the five listener classes; once prepared, the view joins the
 * update timer. Each onTimerUpdate compares the viewable ratio with the ad's threshold and calls
 * play or pause, and these report start, resume, recovery, pause and progress to the
 * AdEventListener2. Player, Surface, both state ints and the flags are guarded by the shared lock
 * and are also changed by the listeners. On Android N and later, losing focus or detaching tears
 * everything down, and refresh rebuilds it on attach, visibility or regained focus.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.CachePolicy;
import com.elvovia.ad.internal.beacon.ViewabilityChecker;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.util.EmptyRunnable;

import java.util.concurrent.atomic.AtomicReference;

class MovieAdView extends AdViewBase2 {
    /**
     * When false, createClickListener returns null, so neither the TextureView nor the last-frame
     * snapshot gets a click handler.
     */
    private final boolean hasClickAction;
    protected final Context context;
    protected final AssetCache fileCache;
    protected final AdHolder2 adViewParams;
    protected final AdEventListener2 eventSender;
    /**
     * Position in ms used for seeks and reported while the player is not running;
     * getCurrentPosition refreshes it from the player while it runs.
     */
    private int currentPosition = 0;
    private boolean soundEnabled = true;
    // true once playback has been started for the first time.
    private boolean started;
    // true once the movie has played to the end.
    boolean completed;
    // set when playback recovers from a stall; cleared when playback starts again.
    boolean needsResume;
    /**
     * Set by the stall listener and cleared on recovery or reset; while true, onTimerUpdate never
     * calls play.
     */
    boolean isStalled;
    @Nullable
    private ImageView posterView;
    // true while a seek to currentPosition is still pending.
    private boolean needsPlay;
    // true while a seek is in progress.
    private boolean isSeeking;
    // the first start notifies the event listener; later starts notify the view callback.
    private boolean firstPlay = true;
    @Nullable
    private TextureView textureView;
    /**
     * releaseMovie moves the current TextureView here so it stays on screen, and removes the view
     * kept here before three update intervals later.
     */
    @Nullable
    private TextureView oldTextureView;
    /**
     * Created when the SurfaceTexture becomes available; prepareMovie returns at once while it is
     * null, and canPlay is false.
     */
    @Nullable
    Surface surface;
    /**
     * Read at each click, so the listener can change after the views were built.
     */
    final AtomicReference<ClickListener> clickListenerRef = new AtomicReference<>();
    /**
     * Set by setViewCallback; onViewShown runs it on every first start except the very first one.
     */
    private final AtomicReference<PlayerAction> viewCallbackRef = new AtomicReference<>();
    final AdFileStore fileStore;
    /**
     * Null below Android N, where it is neither built nor registered.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener;
    final DownloadErrorHandler downloadErrorHandler;
    final CachedFile cachedFile;
    int duration;
    /**
     * Retry count used by MovieErrorListener; createTextureView resets it to 0.
     */
    int errorRetryCount = 0;
    @Nullable
    MoviePlayer moviePlayer;
    /**
     * Values set here and in the listeners: 0 on reset or release, 1 once prepare returns, 2 when
     * prepared, 3 on start, 4 on pause, 5 on completion, -1 on error. canPlay rejects -1, 0 and 1.
     */
    int playerState;
    /**
     * Takes the same values, but play sets 3 before any player exists, and play rebuilds the
     * TextureView while it is 0.
     */
    int playbackState;
    @Nullable
    private ImageView lastFrameView;
    LoadingSpinnerView loadingSpinner;
    /**
     * Set through setPaused and cleared by reset and onViewShown; while true, onTimerUpdate does
     * not start playback.
     */
    private boolean paused = false;

    MovieAdView(
            @NonNull final Context context,
            final AdFileStore _fileStore,
            final DownloadErrorHandler _downloadErrorHandler,
            @NonNull final AssetCache fileCache,
            @NonNull final AdHolder2 adViewParams,
            @NonNull final AdEventListener2 eventSender,
            @Nullable final AdViewBase2.Geometry geometry,
            final boolean hasClickAction,
            @NonNull final AdViewUpdateTimer adViewUpdateTimer) {
        // The ad size is also the creative size that the base class's crop math divides by.
        super(context, adViewParams.ad.adSize, geometry, adViewUpdateTimer);
        this.context = context;
        this.fileStore = _fileStore;

        this.downloadErrorHandler = _downloadErrorHandler;
        this.cachedFile = fileCache.getEntry(adViewParams.ad.creativeFile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(final boolean hasFocus) {
                    try {
                        if (hasFocus) {
                            // background -> foreground
                            refresh();
                        } else {
                            // foreground -> background
                            releaseResources();
                        }
                    } catch (Throwable e) {
                        ErrorReporter.reportError(e);
                    }
                }
            };
        } else {
            this.windowFocusListener = null;
        }

        // Added to this view directly, not through addContent, so crop layout never resizes or
        // shifts the spinner.
        this.loadingSpinner = new LoadingSpinnerView(context);
        addView(this.loadingSpinner, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.loadingSpinner.setVisibility(GONE);
        this.hasClickAction = hasClickAction;

        // Runs before fileCache and adViewParams are set; it only touches player fields, which are
        // all still null here.
        this.resetState();

        this.fileCache = fileCache;
        this.adViewParams = adViewParams;
        this.eventSender = eventSender;
        this.posterView = null;
        // A poster view is made only when the poster file is fully cached and decodes; it is added
        // before any TextureView, so later video and snapshot views draw above it.
        if (this.adViewParams.ad.posterFile != null) {
            CachedFile posterCachedFile = this.fileCache.getEntry(this.adViewParams.ad.posterFile);
            if (posterCachedFile != null && posterCachedFile.isFullyCached()) {
                Result<Bitmap> rDecodeFile = BitmapFactoryUtil.decodeFile(posterCachedFile);
                if (rDecodeFile.success) {
                    this.posterView = new ImageView(this.context);
                    this.posterView.setImageBitmap(rDecodeFile.value);
                    addContent(this.posterView);
                }
            }
        }
    }

    final void play() {
        boolean needsRebuildTexture;
        synchronized (lock) {
            // The rebuild decision is taken under the lock and the view is built after it is
            // released. A rebuilt view only prepares; the next onTimerUpdate sees an idle player
            // and calls play again, which then takes the start path.
            needsRebuildTexture = (playbackState == 0 || textureView == null);
            playbackState = 3;
        }
        if (needsRebuildTexture) {
            createTextureView(null);
        } else {
            synchronized (lock) {
                if (moviePlayer == null) {
                    return;
                }
                // Starts only a prepared, non-running player, first seeking to currentPosition if
                // a seek is pending; if a seek is already in flight, seekThen drops this start.
                if (canPlay() && !moviePlayer.isPlaying()) {
                    seekThen(new Runnable() {
                        @Override
                        public void run() {
                            moviePlayer.start();
                            // Drops the paused-frame snapshot so the live video shows again.
                            ViewUtil2.removeFromParent(lastFrameView);
                            lastFrameView = null;
                            playerState = 3;
                            setKeepScreenOn(true);
                            loadingSpinner.setVisibility(GONE);

                            // The first start resets the position to 0 and calls onViewShown. A
                            // later start sends onRecover through notifyShown if a stall recovery
                            // is pending, otherwise onResume; a start just after a recovery
                            // therefore sends only onRecover.
                            boolean startedNow = false;
                            boolean resumedNow = false;
                            if (!started) {
                                startedNow = true;
                                started = true;
                                currentPosition = 0;
                            } else {
                                resumedNow = true;
                            }

                            boolean isNotifyPlaying = false;
                            boolean isNotifyRecovered = false;
                            if (needsResume) {
                                needsResume = false;
                                isNotifyRecovered = true;
                            } else {
                                isNotifyPlaying = resumedNow;
                            }
                            if (startedNow) {
                                onViewShown();
                            }
                            if (isNotifyPlaying) {
                                notifyPlaying();
                            }
                            if (isNotifyRecovered) {
                                notifyShown();
                            }
                        }
                    });
                }
            }
        }
    }

    final void pause() {
        synchronized (lock) {
            if (moviePlayer == null) {
                return;
            }
            // Clearing isSeeking lets the next seekThen issue a seek even if an earlier seek
            // callback has not run.
            isSeeking = false;
            // Only a prepared player is paused and snapshotted, but playbackState becomes 4 either
            // way; onPause is sent after the lock is released.
            if (canPlay()) {
                moviePlayer.pause();
                showLastFrame();
                playerState = 4;
            }
            playbackState = 4;
            setKeepScreenOn(false);
        }
        eventSender.onPause(getCurrentPosition());
    }

    @Override
    final boolean isSoundEnabled() {
        synchronized (lock) {
            return soundEnabled;
        }
    }

    /**
     * Builds a TextureView only if none exists and the movie has not completed; otherwise it does
     * nothing.
     */
    final void refresh() {
        createTextureView(null);
    }

    @Override
    final void seekTo(final int msec) {
        synchronized (lock) {
            // The seek runs now only if the player can play; otherwise the empty action runs and
            // needsPlay stays set, so the next seekThen, for example from play, seeks first.
            currentPosition = msec;
            needsPlay = true;
            seekThen(EmptyRunnable.INSTANCE);
        }
    }

    @Override
    final int getCurrentPosition() {
        int c;
        synchronized (lock) {
            // After completion this returns the duration; while the player is missing, failed or
            // not running it returns the stored position; while running it reads the player and
            // stores the value.
            if (completed) {
                c = duration;
            } else if (playerState == -1 || moviePlayer == null || !moviePlayer.isPlaying()) {
                c = currentPosition;
            } else {
                c = moviePlayer.getCurrentPosition();
                currentPosition = c;
            }
        }
        return c;
    }

    @Override
    final void reset() {
        // Releases the player and clears completed, so createTextureView below builds a fresh
        // view; clearing paused lets the timer start playback again.
        resetState();
        paused = false;
        createTextureView(null);
    }

    /**
     * Static so that MovieErrorListener can call it again for a retry. With Jelly Bean or later
     * and PARTIAL_CACHE_PLAYER it builds an AndroidMoviePlayer from the movie file, download error
     * handler and file store, otherwise an AndroidMoviePlayer2. It then applies the sound setting
     * and the listeners and prepares on the current surface.
     */
    static void prepareMovie(final MovieAdView movieAdView, final Runnable runnable) {
        if (movieAdView.surface == null) {
            // surfaceTexture already released
            return;
        }
        final MoviePreparedListener moviePreparedListener = new MoviePreparedListener(movieAdView, runnable);
        final MovieErrorListener movieErrorListener = new MovieErrorListener(movieAdView);
        final MovieCompletionListener movieCompletionListener = new MovieCompletionListener(movieAdView);
        final MovieSeekListener movieSeekListener = new MovieSeekListener(movieAdView);
        final MovieStallListener movieStallListener = new MovieStallListener(movieAdView);

        synchronized (movieAdView.lock) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                        movieAdView.adViewParams.ad.cachePolicy == CachePolicy.PARTIAL_CACHE_PLAYER ) {
                    movieAdView.moviePlayer = new AndroidMoviePlayer(
                            movieAdView.adViewParams.ad.movieFile, movieAdView.downloadErrorHandler, movieAdView.fileStore);
                } else {
                    movieAdView.moviePlayer = new AndroidMoviePlayer2();
                }
                movieAdView.applySoundState();
                movieAdView.moviePlayer.setOnPreparedListener(moviePreparedListener);
                movieAdView.moviePlayer.setOnCompletionListener(movieCompletionListener);
                movieAdView.moviePlayer.setOnSeekCompleteListener(movieSeekListener);
                movieAdView.moviePlayer.setOnErrorListener(movieErrorListener);
                movieAdView.moviePlayer.setOnMovieStallListener(movieStallListener);
                movieAdView.moviePlayer.prepare(movieAdView.cachedFile, movieAdView.surface);
                // Reached only if prepare returned without throwing; on either exception below
                // both states become -1 and the error is reported through the error listener.
                movieAdView.playerState = 1;
            } catch (AdException e) {
                movieAdView.playerState = -1;
                movieAdView.playbackState = -1;
                movieErrorListener.onError(movieAdView.moviePlayer, e);
            } catch (IllegalArgumentException e) {
                movieAdView.playerState = -1;
                movieAdView.playbackState = -1;
                // A data source the player cannot open fails as a player error does.
                movieErrorListener.onError(movieAdView.moviePlayer, new AdException(
                        ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_DATA_EXCEPTION, "Cannot open data source", e));
            }
        }
    }

    private boolean canPlay() {
        // True only for a prepared player with a surface, so playerState 2 through 5.
        return moviePlayer != null
                && surface != null
                && playerState != -1
                && playerState != 0
                && playerState != 1;
    }

    private void release() {
        // Keeps a seek pending if the player had started or paused, so the next play seeks back to
        // currentPosition before starting.
        needsPlay = needsPlay || playerState == 3 || playerState == 4;
        isSeeking = false;
        // A running player is paused first, which snapshots the frame and sends onPause; both
        // states then become 0, so play rebuilds the TextureView.
        if (isPlayerActive()) {
            pause();
        }

        if (moviePlayer != null) {
            moviePlayer.release();
            moviePlayer = null;
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }

        playerState = 0;
        playbackState = 0;
    }

    /**
     * Unlike releaseMovie, this removes both TextureViews at once, leaving no frame of the video
     * on screen.
     */
    private void releaseResources() {
        synchronized (lock) {
            release();
            if (textureView != null) {
                TextureView toRemove = textureView;
                textureView = null;
                ViewUtil2.removeFromParent(toRemove);
            }
            if (oldTextureView != null) {
                TextureView toRemove = oldTextureView;
                oldTextureView = null;
                ViewUtil2.removeFromParent(toRemove);
            }
        }
    }

    @Nullable
    private View.OnClickListener createClickListener() {
        View.OnClickListener clickListener = null;
        if (this.hasClickAction) {
            // Each call builds a new listener that forwards to whatever clickListenerRef holds at
            // click time and reports errors instead of throwing them.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ClickListener clickListener = clickListenerRef.get();
                        if (clickListener != null) {
                            clickListener.onClick();
                        }
                    } catch (Throwable e) {
                        ErrorReporter.reportError(e);
                    }
                }
            };
        }
        return clickListener;
    }

    // Runs the action, first seeking to currentPosition if a seek is pending.
    void seekThen(final Runnable action) {
        // While a seek is in flight the action is dropped, not queued; for example, play during a
        // seek does not start the player, and a later timer tick calls play again.
        if (isSeeking) {
            return;
        }
        if (canPlay() && needsPlay && moviePlayer != null) {
            // needsPlay is cleared before seeking so a repeated call does not seek twice; the
            // action runs only in the seek's completion callback.
            needsPlay = false;
            isSeeking = true;
            moviePlayer.seekTo(currentPosition, new SafeTask() {
                @Override
                final void execute() {
                    isSeeking = false;
                    action.run();
                }
            });
        } else {
            action.run();
        }
    }

    private void createTextureView(@Nullable final Runnable runnable) {
        // Each rebuild allows up to three fresh prepare retries.
        errorRetryCount = 0;
        final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, int w, int h) {
                try {
                    synchronized (lock) {
                        surface = new Surface(surfaceTexture);
                    }
                    // prepareMovie is posted to the main Handler, so it runs after this callback
                    // returns, outside the lock taken above.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            prepareMovie(MovieAdView.this, runnable);
                        }
                    });
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                try {
                    final TextureView toRemove;
                    synchronized (lock) {
                        // Releases player and surface under the lock and removes the view on a
                        // later main-thread turn; returning true lets the TextureView release the
                        // SurfaceTexture itself.
                        release();
                        toRemove = textureView;
                        textureView = null;
                    }
                    mainHandler.post(new SafeTask() {
                        @Override
                        final void execute() {
                            ViewUtil2.removeFromParent(toRemove);
                        }
                    });
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        };

        synchronized (lock) {
            // No view is built after completion, so the last-frame snapshot stays; an existing
            // view is reused.
            if (textureView == null && !completed) {
                textureView = new TextureView(context);
                textureView.setSurfaceTextureListener(surfaceTextureListener);
                View.OnClickListener clickListener = createClickListener();
                if (clickListener != null) {
                    textureView.setOnClickListener(clickListener);
                }
                addContent(textureView);
            }
            // A view built on attach has no runnable; it takes this one until its surface is ready.
            if (runnable != null && textureView != null && surface == null) {
                textureView.setSurfaceTextureListener(surfaceTextureListener);
            }
        }
    }

    private void applySoundState() {
        // Both callers hold the lock; a setting made before a player exists is applied when
        // prepareMovie builds one.
        if (moviePlayer != null) {
            moviePlayer.setSoundEnabled(soundEnabled);
        }
    }

    private void resetState() {
        synchronized (lock) {
            releaseMovie();
            playerState = 0;
            playbackState = 0;
            started = false;
            completed = false;
            isStalled = false;
            needsResume = false;
            // With needsPlay set, the first play after a reset seeks to position 0 before
            // starting.
            needsPlay = true;
            currentPosition = 0;
        }
    }

    @Nullable
    private Bitmap captureFrame() {
        if (textureView != null) {
            return textureView.getBitmap();
        }
        return null;
    }

    final void showLastFrame() {
        // Without a TextureView there is no bitmap and nothing is shown.
        Bitmap bitmap = captureFrame();
        if (bitmap == null) {
            return;
        }
        // An existing snapshot view keeps its old image and the new bitmap is discarded; play
        // removes the snapshot.
        if (lastFrameView == null) {
            lastFrameView = new ImageView(context);
            lastFrameView.setImageBitmap(bitmap);
            View.OnClickListener clickListener = createClickListener();
            if (clickListener != null) {
                lastFrameView.setOnClickListener(clickListener);
            }
            addContent(lastFrameView);
        }
    }

    /**
     * Unlike release, this keeps the current TextureView as oldTextureView so its last frame stays
     * visible, and leaves both state ints unchanged; surface becomes null, so canPlay turns false.
     */
    final void releaseMovie() {
        setKeepScreenOn(false);
        if (moviePlayer != null) {
            moviePlayer.release();
            moviePlayer = null;
        }
        final TextureView toRemove;
        if (oldTextureView != null) {
            // The older view's listener is cleared so that its surface destruction no longer runs
            // release on this view.
            oldTextureView.setSurfaceTextureListener(null);
            toRemove = oldTextureView;
            // That older view is removed three update intervals later, 600 ms.
            mainHandler.postDelayed(new SafeTask() {
                @Override
                final void execute() {
                    ViewUtil2.removeFromParent(toRemove);
                }
            }, updateIntervalMs * 3);
        } else {
            toRemove = null;
        }
        oldTextureView = textureView;
        textureView = null;
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private boolean isPlayerActive() {
        return moviePlayer != null && canPlay() && moviePlayer.isPlaying();
    }

    @Override
    void onShown() {
        // 何もしない
    }

    @Override
    final void setViewCallback(final PlayerAction viewCallback) {
        viewCallbackRef.set(viewCallback);
    }

    public final void notifyError(final AdException e) {
        eventSender.onError(getCurrentPosition(), e);
    }

    @Override
    final void showTextureView(@Nullable final Runnable runnable) {
        // Like refresh, but the runnable is stored on a view that still has no surface and runs
        // once the player is prepared.
        createTextureView(runnable);
    }

    @Override
    final void setSoundEnabled(final boolean _soundEnabled) {
        synchronized (lock) {
            soundEnabled = _soundEnabled;
            applySoundState();
        }
    }

    public void notifyEnded() {
        // completed is set before this runs on completion, so the position sent is the duration.
        eventSender.onViewThrough(getCurrentPosition());
    }

    public void notifyPlaying() {
        eventSender.onResume(getCurrentPosition());
    }

    @Override
    final void setPaused(boolean paused) {
        final boolean shouldPlay;
        synchronized (lock) {
            if (this.paused == paused) {
                return;
            }
            this.paused = paused;
            // Unpausing calls play at once; pausing calls pause only for a running player, so an
            // idle view becomes paused without an onPause event.
            shouldPlay = !(paused && isPlayerActive());
        }
        if (!paused) {
            play();
        } else if (!shouldPlay) {
            pause();
        }
    }

    @Override
    final void stop() {
        synchronized (lock) {
            // Releases the player but keeps the last TextureView on screen; states and the paused
            // flag are left as they are.
            releaseMovie();
        }
    }

    @Override
    public void onTimerUpdate() {
        final int preCurrentPosition = getCurrentPosition();
        // A positive position is stored so a later seek or restart resumes there; 0 is never
        // stored.
        if (preCurrentPosition > 0) {
            this.currentPosition = preCurrentPosition;
        }
        final int postCurrentPosition = getCurrentPosition();
        final Double threshold;
        final double visibleRatio;
        final boolean isPlayerActive;
        final boolean ready;
        final boolean shouldPlay;
        final boolean shouldIdle;
        // Decisions are taken under the lock and acted on after it. Playback starts when
        // ViewabilityChecker accepts the ratio and the player is idle, not completed, not paused
        // and not stalled; a running player that is no longer viewable is paused.
        synchronized (lock) {
            threshold = this.adViewParams.ad.viewableThreshold;
            visibleRatio = getViewableRatio();
            isPlayerActive = isPlayerActive();
            ready = ViewabilityChecker.isViewable(visibleRatio, threshold);
            shouldPlay = ready && (!isPlayerActive && !completed && !paused && !isStalled);
            shouldIdle = !ready && isPlayerActive;
        }
        if (shouldPlay) {
            play();
        } else if (shouldIdle) {
            pause();
        }

        // onReady goes out on every viewable tick, time updates only if the player was running at
        // the start of the tick, and onProgress on every tick with wall-clock time and ratio.
        if (ready) {
            eventSender.onReady();
        }
        if (isPlayerActive) {
            eventSender.onMovieTimeUpdate(postCurrentPosition);
        }

        eventSender.onProgress(System.currentTimeMillis(), visibleRatio);
    }

    @Override
    final boolean isPlaying() {
        synchronized (lock) {
            return isPlayerActive();
        }
    }

    @Override
    final boolean isPaused() {
        synchronized (lock) {
            return paused;
        }
    }

    @Override
    final int getDuration() {
        return this.duration;
    }

    @Override
    final int getMaxDuration() {
        return this.adViewParams.ad.maxDuration;
    }

    @Override
    final boolean isCompleted() {
        synchronized (lock) {
            return completed;
        }
    }

    @Nullable
    @Override
    final MoviePlayer getMoviePlayer() {
        synchronized (lock) {
            return this.moviePlayer;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // refresh is a no-op if a TextureView exists or playback has completed.
            refresh();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
            }
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // Teardown and focus-listener removal run only on Android N and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                releaseResources();
                getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
            }
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only a change to VISIBLE acts; refresh does nothing if a TextureView already exists.
        if (visibility == View.VISIBLE) {
            try {
                refresh();
            } catch (Throwable e) {
                ErrorReporter.reportError(e);
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            try {
                refresh();
            } catch (Throwable e) {
                ErrorReporter.reportError(e);
            }
        }
    }

    final boolean isStarted() {
        synchronized (lock) {
            return this.started;
        }
    }

    /**
     * Also clears paused. firstPlay is never set back, so after reset() the next first start goes
     * to the view callback, not to eventSender.onVideoStart.
     */
    public final void onViewShown() {
        this.paused = false;
        if (firstPlay) {
            eventSender.onVideoStart();
            firstPlay = false;
        } else {
            PlayerAction viewCallback = this.viewCallbackRef.get();
            if (viewCallback != null) {
                viewCallback.run(this);
            }
        }
    }

    public final void notifyShown() {
        // Sends onRecover with the position; play calls this when a start follows a stall
        // recovery.
        eventSender.onRecover(getCurrentPosition());
    }

}
