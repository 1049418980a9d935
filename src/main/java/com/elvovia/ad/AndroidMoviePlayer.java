/*
 * Plays a cached movie using three worker threads: a decoder that extracts and decodes samples, an
 * audio player and a video renderer. All player state and every listener call stay on the main
 * thread behind mainThread. prepare starts the threads and asks the decoder for the track formats,
 * then prepares video and audio, and reports readiness once both sides have answered. A
 * TimeAnimator created by start drives playback: each tick asks the renderer to draw, and the
 * renderer reports either completion or a stall, and a stall pauses playback until the decoder
 * reports recovery. seekTo pauses, seeks the decoder, prefills both outputs and resumes only if it
 * was playing and no pause arrived meanwhile, and whenAllDone provides the two-arrival joins
 * between threads.
 */
package com.elvovia.ad;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.MovieInfo;
import com.elvovia.ad.internal.callback.ErrorCallback;
import com.elvovia.ad.internal.callback.SeekCallback;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.util.EmptyRunnable;

import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class AndroidMoviePlayer implements TimeAnimator.TimeListener, MoviePlayer {
    private static final String TAG = AndroidMoviePlayer.class.getName();

    // 예외가 발생했을 때 핸들링하는 핸들러.
    private final Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public final void uncaughtException(Thread t, Throwable e) {
            reportError(new AdException(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION, "Uncaught exception", e));
        }
    };

    // 다른 쓰레드에서 비디오 플레이어의 상태에 접근하는 것을 capsulation 하는 dispatcher.
    // 이 dispatcher 를 통해서만 플레이어 상태에 접근할 수 있고, dispatcher 를 이용하는 callback 은 UI thread 에서 실행된다.
    final MainThreadDispatcher mainThread = new MainThreadDispatcher(new PlayerState(), uncaughtHandler);

    @NonNull
    private CachedFile entry;

    /**
     * Stays -1 until the decoder's format listener sets it; each tick passes it to
     * VideoTimeUpdateAction.
     */
    private int videoTrackIndex = -1;

    final MediaCodecExtractorThread videoDecoder;
    final AudioPlayer audioPlayer;
    final VideoRenderer videoRenderer;

    final MovieInfo movieInfo;
    private final DownloadErrorHandler errorReporter;

    // 오류 핸들러.
    private final ErrorCallback callback = new ErrorCallback() {
        @Override
        public void onError(final ErrorCode errorCode) {
            mainThread.post(new Callback<PlayerState>() {
                @Override
                public void onResult(PlayerState state) {
                    if (errorCode.reportable) {
                        errorReporter.onError(entry, errorCode);
                    }
                    if (state.errorListener != null) {
                        state.errorListener.onError(AndroidMoviePlayer.this, new AdException(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_DATA_EXTRACTOR_ERROR, "Fatal network or parser error " + errorCode, null));
                    }
                }
            });
        }
    };

    /**
     * Given to the video and audio prepare actions so their failures go through reportError like
     * any other error.
     */
    private final Callback<AdException> errorHandler = new Callback<AdException>() {
        @Override
        public void onResult(AdException e) {
            reportError(e);
        }
    };

    /**
     * The decoder is built first because the audio player and renderer both take it as their
     * sample source.
     */
    AndroidMoviePlayer(@NonNull MovieInfo movieInfo, DownloadErrorHandler errorReporter, AdFileStore eventReporter) {
        this.movieInfo = movieInfo;
        this.errorReporter = errorReporter;

        videoDecoder = new MediaCodecExtractorThread(uncaughtHandler, eventReporter, callback);
        audioPlayer = new AudioPlayer(uncaughtHandler, videoDecoder);
        videoRenderer = new VideoRenderer(uncaughtHandler, videoDecoder);

        // mainThread.post dereferences handler, so nothing may post before this assignment.
        mainThread.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 새로운 비디오를 준비한다.
     */
    @Override
    public final void prepare(@Nullable CachedFile entry, @NonNull final Surface surface) throws AdException {
        // Stored before anything else so errors reported during prepare name this file.
        this.entry = entry;
        try {
            videoDecoder.start();
            audioPlayer.start();
            videoRenderer.start();

            // run 이 두 번 실행되면 모든 작업이 완료 되었음을 의미한다.
            final Runnable run = whenAllDone(mainThread, new Callback<PlayerState>() {
                @Override
                public void onResult(PlayerState state) {
                    if (state.preparedListener != null) {
                        state.preparedListener.onPrepared(AndroidMoviePlayer.this);
                    }
                }
            });

            // Records the track index, then either hands run to a prepare action or runs it at
            // once for each missing format.
            videoDecoder.post(new PrepareDecoderAction(videoDecoder, this.entry, new MediaCodecExtractorThread.MediaFormatListener() {
                @Override
                public void onMediaFormat(int trackIndex, MediaFormat videoFormat, MediaFormat audioFormat) {
                    videoTrackIndex = trackIndex;
                    if (videoFormat != null) {
                        videoRenderer.post(new PrepareVideoAction(videoRenderer, videoFormat, errorHandler, surface, run));
                    } else {
                        run.run();
                    }
                    if (audioFormat != null) {
                        audioPlayer.post(new PrepareAudioAction(audioPlayer, audioFormat, errorHandler, run));
                    } else {
                        run.run();
                    }
                }
            }));
        } catch (Throwable th) {
            // Any throwable while starting threads or posting becomes a PREPARE_FAILED report
            // instead of propagating to the caller.
            reportError(new AdException(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED, "Prepare failed", th));
        }
    }


    /**
     * 오디오, 비디오 렌더러, 디코더를 모두 해제한다.
     */
    @Override
    public final void release() {
        try {
            // The animator would go on ticking for a renderer that is gone. It lives on the main
            // thread, where release is called.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                stopAnimator(mainThread.state);
            }
            final Object lock = new Object();
            final AtomicInteger releasedCount = new AtomicInteger(0);

            // Shared by all three release actions; the count and the notify happen under lock, and
            // the waiter checks the count under the same lock before waiting, so a release
            // finishing before the wait is not missed.
            final SafeTask countdown = new SafeTask() {
                @Override
                public void execute() {
                    synchronized (lock) {
                        if (releasedCount.incrementAndGet() >= 3) {
                            lock.notify();
                        }
                    }
                }
            };

            // Placed at the front of each queue so release runs ahead of pending ticks, prefills
            // or seeks.
            audioPlayer.postAtFrontOfQueue(new AudioReleaseAction(audioPlayer, countdown));
            videoRenderer.postAtFrontOfQueue(new VideoReleaseAction(videoRenderer, countdown));
            videoDecoder.postAtFrontOfQueue(new ReleaseDecoderAction(videoDecoder, countdown));

            // 세 해제 작업이 끝날 때까지 대기한다.
            synchronized (lock) {
                // The wait ends after at most 5000 ms, or early on interrupt, and the threads are
                // quit afterwards whether or not all three releases reported.
                if (releasedCount.get() < 3) {
                    try {
                        // 5초 넘게 걸리는 경우 release 를 진행한다.
                        lock.wait(5000L);
                    } catch (InterruptedException ignore) {

                    }
                }
            }

            // thread 해제.
            audioPlayer.quit();
            videoRenderer.quit();
            videoDecoder.quit();

        } catch (Throwable th) {
            reportError(new AdException(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_RELEASE_FAILED, "release error", th));
        }
    }

    @Override
    public final boolean isPlaying() {
        // True only between start creating an animator and stopAnimator clearing it.
        return mainThread.state.animator != null && mainThread.state.animator.isRunning();
    }

    @Override
    public final int getCurrentPosition() {
        // Converts the renderer's end presentation time from microseconds to ms; 12,345,678 µs
        // gives 12345.
        return (int) (videoRenderer.bufferQueue.endPresentationTimeUs / 1000L);
    }

    @Override
    public final void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        // Every listener setter throws a RuntimeException off the main thread, because PlayerState
        // is touched only there.
        MainThreadDispatcher.assertMainThread();
        mainThread.state.preparedListener = onPreparedListener;
    }

    @Override
    public final void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        MainThreadDispatcher.assertMainThread();
        mainThread.state.completionListener = onCompletionListener;
    }

    @Override
    public final void setOnSeekCompleteListener(OnSeekCompleteListener onSeekCompleteListener) {
        MainThreadDispatcher.assertMainThread();
        mainThread.state.seekCompleteListener = onSeekCompleteListener;
    }

    @Override
    public final void setOnErrorListener(OnErrorListener onErrorListener) {
        MainThreadDispatcher.assertMainThread();
        mainThread.state.errorListener = onErrorListener;
    }

    @Override
    public final void setOnMovieStallListener(OnMovieStallListener onMovieStallListener) {
        MainThreadDispatcher.assertMainThread();
        mainThread.state.stallListener = onMovieStallListener;
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, final long totalTimeMS, long deltaTimeMS) {
        // video renderer 에서 갱신된 프레임을 그린다.
        MainThreadDispatcher.assertMainThread();

        // One VideoTimeUpdateAction per tick carries the animator's total time and the track
        // index; its callbacks hop back to the main thread.
        videoRenderer.post(new VideoTimeUpdateAction(videoRenderer, new VideoRenderer.CompletionCallback() {
            @Override
            public void onFinished(final boolean done) {
                // video renderer thread 에서 UI thread 로 boolean 인자를 전달한다.
                mainThread.post(new Callback<PlayerState>() {
                    @Override
                    public void onResult(PlayerState state) {
                        stopAnimator(state);
                        if (done) {
                            if (state.completionListener != null) {
                                state.completionListener.onCompletion(AndroidMoviePlayer.this);
                            }
                        }
                    }
                });
            }
        }, new ByteCountListener() {
            @Override
            public void onStall(long currentTime) {
                // The recovery target is the stall time plus the buffer window; 8000 with
                // bufferSeconds 3 gives 11000.
                final long position = currentTime + movieInfo.bufferSeconds * 1000L;
                mainThread.post(new Callback<PlayerState>() {
                    @Override
                    public void onResult(PlayerState state) {
                        // 콜백이 진행하기 전에 미리 상태를 바꾼다.
                        state.stalled = true;
                        // Passing continuous true leaves pauseRequested alone, so a stall is not
                        // treated as a user pause; stalled is set first so a start arriving now is
                        // ignored.
                        setPlaybackPaused(true, EmptyRunnable.INSTANCE);

                        if (state.stallListener != null) {
                            state.stallListener.onMovieStall(AndroidMoviePlayer.this);
                        }

                        // video decoder 에서 재생이 상태가 일정 이상 복구될 때까지 대기한다.
                        videoDecoder.post(new StallRecoveryAction(videoDecoder, new SeekCallback() {
                            @Override
                            public void onRecovered() {
                                // Clears stalled and notifies the listener, but does not restart
                                // playback; a later start is needed.
                                mainThread.post(new Callback<PlayerState>() {
                                    @Override
                                    public void onResult(PlayerState state) {
                                        state.stalled = false;
                                        if (state.stallListener != null) {
                                            state.stallListener.onMovieRecoverable(AndroidMoviePlayer.this);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {

                            }
                        }, position));
                    }
                });
            }
        }, totalTimeMS, videoTrackIndex));
    }

    @Override
    public final void start() {
        MainThreadDispatcher.assertMainThread();

        // Posted rather than run directly so it orders after state changes already queued on the
        // main thread.
        mainThread.post(new Callback<PlayerState>() {
            @Override
            public void onResult(PlayerState state) {
                // During a seek a start only cancels a pending pause, letting the seek completion
                // resume playback when it was playing.
                if (state.seeking) {
                    state.pauseRequested = false;
                    return;
                }

                // While stalled, a start does nothing, and pauseRequested is left as it was.
                if (!state.stalled) {
                    // A start ends an earlier pause, so a later seek resumes playback.
                    state.pauseRequested = false;
                    if (state.animator != null) {
                        // An existing animator is ended first so only one ever ticks.
                        stopAnimator(state);
                    }

                    // prepare animator
                    state.animator = new TimeAnimator();
                    state.animator.setTimeListener(AndroidMoviePlayer.this);
                    state.animator.start();

                    // start audio
                    // The animator was just started, so audio starts whenever it is enabled.
                    if (state.audioEnabled && isPlaying()) {
                        audioPlayer.post(new AudioStartAction(audioPlayer));
                    }
                }
            }
        });

    }

    /**
     * 지정된 position 으로 시킹을 실행시킨다.
     *
     * @param mSec 지정 위치. (ms)
     */
    @Override
    public final void seekTo(final int mSec, final Runnable completion) {
        // Read at call time, so a seek resumes playback only if the player was running when seekTo
        // was called.
        final boolean wasPlaying = isPlaying();
        // completion must not be null; a later pause keeps pauseRequested set and stops the
        // automatic restart.
        final Callback<PlayerState> onSeeked = new Callback<PlayerState>() {
            @Override
            public void onResult(PlayerState state) {
                state.seeking = false;

                if (state.seekCompleteListener != null) {
                    state.seekCompleteListener.onSeekComplete(AndroidMoviePlayer.this);
                }
                completion.run();

                if (!state.pauseRequested) {
                    if (wasPlaying) {
                        start();
                    }
                }
            }
        };

        // 플레이어의 상태를 seeking 으로 변경한다.
        mainThread.post(new Callback<PlayerState>() {
            @Override
            public void onResult(PlayerState state) {
                // While seeking is true, start calls only clear pauseRequested.
                state.seeking = true;

                // stop animator, audio and video
                setPlaybackPaused(true, new SafeTask() {
                    @Override
                    public void execute() {
                        // seek action 을 video decoder 에 전송한다.
                        videoDecoder.post(new SeekAction(videoDecoder, mSec * 1000L, new SafeTask() {
                            @Override
                            public void execute() {
                                // 프레임 도착을 기다린다.
                                final Runnable onFrameArrived = whenAllDone(mainThread, onSeeked);

                                // drain audio buffer
                                audioPlayer.postRunnable(new AudioDrainAction(audioPlayer, onFrameArrived));
                                // 프레임 버퍼가 채워지지 않을 경우 오류 처리한다.
                                final Runnable onRenderTimeout = new Runnable() {
                                    @Override
                                    public void run() {
                                        // onFrameArrived needs two arrivals, one from the audio
                                        // drain and one from the prefill timeout action, which
                                        // receives the wall-clock start time and this error
                                        // report.
                                        reportError(new AdException(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_VIDEO_PREFILL_FAILED, "Video sample buffer prefill failed.", null));
                                    }
                                };

                                // start video prefill
                                videoRenderer.post(new PrefillTimeoutAction(videoRenderer, System.currentTimeMillis(), onRenderTimeout, onFrameArrived));
                            }
                        }, new MediaCodecExtractorThread.MediaCodecAction() {
                            // The two prefills run in parallel on their own threads; only after
                            // both arrive is the decoder's callback posted back through
                            // videoDecoder.
                            @Override
                            public void execute(Callback<AdHolder> callback) {
                                // audio player 와 video renderer 가 모두 prefill 을 마치면 callback 을 실행한다.
                                final Runnable onPrefillBuffer = whenAllDone(videoDecoder, callback);

                                audioPlayer.post(new PrefillAudioAction(audioPlayer, onPrefillBuffer));

                                videoRenderer.post(new PrefillVideoAction(videoRenderer, onPrefillBuffer, mSec));
                            }
                        }));
                    }
                });
            }
        });
    }

    @Override
    public final void setSoundEnabled(final boolean flag) {
        mainThread.post(new Callback<PlayerState>() {
            @Override
            public void onResult(PlayerState state) {
                state.audioEnabled = flag;
                // Audio is started only if playback is running; otherwise a later start picks up
                // the flag.
                if (state.audioEnabled) {
                    if (state.audioEnabled && isPlaying()) {
                        audioPlayer.post(new AudioStartAction(audioPlayer));
                    }
                } else {
                    audioPlayer.postRunnable(EmptyRunnable.INSTANCE);
                }
            }
        });
    }

    @Override
    public final void pause() {
        // continuous false marks the pause as requested, which stops a pending seek from resuming
        // playback.
        setPlaybackPaused(false, EmptyRunnable.INSTANCE);
    }

    @Override
    public final int getVideoTrackIndex() {
        // Holds -1 until the decoder reports the formats.
        return videoTrackIndex;
    }

    /**
     * The video track's duration in ms, 0 until prepared.
     */
    @Override
    public final int getDuration() {
        return (int) (videoRenderer.bufferQueue.durationUs / 1000L);
    }

    /**
     * Main thread only. pauseRequested is sticky here, and only start clears it.
     * done runs on the main thread after both the renderer and audio queues reach
     * onPlaybackSuspended, that is, after all work queued ahead of it.
     */
    private void setPlaybackPaused(boolean continuous, final Runnable done) {
        MainThreadDispatcher.assertMainThread();
        final PlayerState state = mainThread.state;

        stopAnimator(state);

        // The OR keeps an earlier request: a pause followed by a stall still leaves pauseRequested
        // true.
        state.pauseRequested = state.pauseRequested || !continuous;

        // 재생 정지가 전파되면 done 실행.
        final Runnable onPlaybackSuspended = whenAllDone(mainThread, new Callback<PlayerState>() {
            @Override
            public void onResult(PlayerState state) {
                done.run();
            }
        });

        videoRenderer.post(onPlaybackSuspended);
        audioPlayer.postRunnable(onPlaybackSuspended);
    }

    private void reportError(final AdException error) {
        // errorReporter always gets the generic MOVIE_PLAYER_ERROR for the current entry, while
        // the listener receives the full exception on the main thread.
        errorReporter.onError(entry, ErrorCode.MOVIE_PLAYER_ERROR);
        mainThread.post(new Callback<PlayerState>() {
            @Override
            public void onResult(PlayerState state) {
                if (state.errorListener != null) {
                    state.errorListener.onError(AndroidMoviePlayer.this, error);
                }
            }
        });
    }

    /**
     * Only the second call posts the callback; later calls drive the counter below zero and do
     * nothing. The atomic counter lets the two arrivals come from different threads, and the
     * dispatcher decides where the callback runs.
     */
    static <T> Runnable whenAllDone(final Dispatcher<T> dispatcher, final Callback<T> callback) {
        // 두 번 실행된 뒤에 callback 을 dispatcher 로 전달한다.
        final AtomicInteger countdown = new AtomicInteger(2);
        return new SafeTask() {
            @Override
            public void execute() {
                if (countdown.decrementAndGet() == 0) {
                    dispatcher.post(callback);
                }
            }
        };
    }

    /**
     * Safe to call repeatedly; clearing the field makes isPlaying false.
     */
    private static void stopAnimator(PlayerState state) {
        if (state.animator != null) {
            state.animator.end();
            state.animator = null;
        }
    }
}
