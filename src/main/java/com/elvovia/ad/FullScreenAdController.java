/*
 * Shows an ad movie full screen in a translucent full-screen Dialog on the current Activity. It
 * switches between a primary view built during playback and a secondary view or action, chosen by
 * the ad config, once the movie completes. A 200 ms main-thread task tells the shown views their
 * position and any screen size change, while onTimeUpdate forwards player time to them. Back
 * presses, swipe dismissal, dialog dismissal, leaving the foreground after a redirecting click and
 * some secondary button types all end in close, which runs once, restores sound and orientation,
 * and hands the position back to the player. Construction builds the dialog and starts the update
 * task; show must follow to display anything.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

// フルスクリーンでの動画部分を管理するコントローラー
class FullScreenAdController implements SizeListener {
    private static final String TAG = "com.elvovia.ad.cm";
    // フルスクリーン時のタイマーで使用 screen サイズ。
    int lastScreenWidth;
    int lastScreenHeight;
    // 動画再生画面
    final AdViewBase2 movieView;
    // 動画の終了後に見せる画面
    @Nullable
    AdViewBase secondaryView;
    // フルスクリーン画面
    @Nullable
    AdViewBase primaryView;
    // 動画管理インスタンス
    final AdController2 moviePlayer;
    // フルスクリーン表示に使う Dialog
    private final Dialog dialog;
    // フルスクリーンのルートレイアウト
    private final FrameLayout rootLayout;
    /**
     * Its format decides back press and close handling: VIDEO_REWARD waits for completion on back
     * and always closes through handleClose.
     */
    private final AdHolder2 viewConfig;
    private final Activity activity;
    // フルスクリーン開始時のオリエンテーション
    private final int originalOrientation;
    /**
     * Main-looper handler that carries the update task, view attachment, dialog showing and the
     * foreground watch.
     */
    private final Handler mainHandler;
    // フルスクリーン開始時に動画の音が有効だったかどうか
    private final boolean soundEnabledBeforeFullScreen;
    private final AssetCache resourceLoader;
    /**
     * Supplies the background color, the playback and close setups, and the primary and secondary
     * button configs.
     */
    private final com.elvovia.ad.internal.ad.Ad.AdConfig adConfig;
    @Nullable
    private final HtmlAd.Callback htmlClickCallback;
    @Nullable
    private final CustomLayoutView.OnLayoutClickListener clickCallback;
    // コントローラーからのイベントを送信する先
    private final AdOverlay adEventSender;
    /**
     * Set by the first close call; every later call returns at once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    // set by closeAd: close ends in the ad's close for every format
    private volatile boolean closeAd = false;
    /**
     * Shared by both views: swipe start and cancel reach whichever views exist, and a finished
     * swipe closes.
     */
    private final SwipeDismissListener.SwipeListener fullScreenListener;
    // 画面サイズなどの情報を提供するインターフェース(実装)
    final ScreenInfoProvider screenInfo;

    /**
     * Mirrors the movie view's playing state onto the controller, resuming when it plays and
     * pausing otherwise.
     */
    final void updatePlayback() {
        if (movieView.isPlaying()) {
            moviePlayer.resumePlayback();
        } else {
            moviePlayer.pausePlayback();
        }
    }

    /**
     * Uses the context when it is an Activity, otherwise the first unpaused activity found by
     * reflection, and throws when none is found. Orientation and sound state are captured here, so
     * close restores those from construction time, not from show.
     */
    FullScreenAdController(Context context, AssetCache resourceLoader,
                           final AdViewBase2 movieView, final AdController2 moviePlayer,
                           final AdHolder2 viewConfig, final com.elvovia.ad.internal.ad.Ad.AdConfig adConfig,
                           AdOverlay adEventSender, @Nullable HtmlAd.Callback htmlClickCallback,
                           @Nullable CustomLayoutView.OnLayoutClickListener clickCallback
    ) {
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {
            this.activity = findCurrentActivity();
            if (this.activity == null) {
                throw new RuntimeException("Activity not found!");
            }
        }

        this.movieView = movieView;
        this.resourceLoader = resourceLoader;
        this.moviePlayer = moviePlayer;
        this.viewConfig = viewConfig;
        this.adConfig = adConfig;

        this.adEventSender = adEventSender;
        this.htmlClickCallback = htmlClickCallback;
        this.clickCallback = clickCallback;

        this.screenInfo = new ScreenMetrics(this.activity);
        // Fullscreen で表示する Dialog
        this.dialog = new Dialog(this.activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
            @Override
            public final void onBackPressed() {
                try {
                    // A rewarded video ignores back until the movie has completed; other formats
                    // close at once.
                    if (viewConfig.format == FiveAdFormat.VIDEO_REWARD) {
                        if (movieView.isCompleted()) {
                            close();
                        }
                    } else {
                        close();
                    }
                } catch (Throwable t) {
                    ErrorReporter.reportError(t);
                }
            }
        };
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // フルスクリーンのルートになるレイアウト
        this.rootLayout = new FrameLayout(this.activity);
        rootLayout.setBackgroundColor(ViewUtil2.toColor(this.adConfig.backgroundColor));
        // 画面のオリエンテーションを保存
        this.originalOrientation = this.activity.getRequestedOrientation();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.soundEnabledBeforeFullScreen = movieView.isSoundEnabled();

        this.fullScreenListener = new SwipeDismissListener.SwipeListener() {
            @Override
            public final void onSwipeStart() {
                if (FullScreenAdController.this.primaryView != null) {
                    FullScreenAdController.this.primaryView.onSwipeStart();
                }
                if (FullScreenAdController.this.secondaryView != null) {
                    FullScreenAdController.this.secondaryView.onSwipeStart();
                }
            }

            @Override
            public final void onSwipeCancel() {
                if (FullScreenAdController.this.primaryView != null) {
                    FullScreenAdController.this.primaryView.onSwipeCancel();
                }
                if (FullScreenAdController.this.secondaryView != null) {
                    FullScreenAdController.this.secondaryView.onSwipeCancel();
                }

            }

            @Override
            public final void onSwipeDismissed() {
                FullScreenAdController.this.close();
            }
        };

        // 定期的にUIを更新する
        final class UiUpdateTask extends SafeTask {
            @Override
            void execute() {
                // Once the dialog is seen not showing, the task returns without reposting. It
                // therefore ends after close, and also if the dialog is not yet up at the first
                // tick.
                if (!dialog.isShowing()) {
                    return;
                }
                final int timeMs = movieView.getCurrentPosition();
                // 画面サイズが変わっていたらUIを更新
                int newScreenWidth = screenInfo.getScreenWidth();
                int newScreenHeight = screenInfo.getScreenHeight();

                // show records the size just before showing the dialog, so only later changes,
                // such as a rotation, reach onSizeChanged.
                if (newScreenWidth != lastScreenWidth || newScreenHeight != lastScreenHeight) {
                    lastScreenWidth = newScreenWidth;
                    lastScreenHeight = newScreenHeight;
                    if (primaryView != null) {
                        primaryView.onSizeChanged();
                    }
                    if (secondaryView != null) {
                        secondaryView.onSizeChanged();
                    }
                }

                if (primaryView != null) {
                    primaryView.updatePosition(timeMs);
                }
                if (secondaryView != null) {
                    secondaryView.updatePosition(timeMs);
                }

                mainHandler.postDelayed(this, 200);
            }
        }
        // The first tick runs 200 ms after construction.
        this.mainHandler.postDelayed(new UiUpdateTask(), 200);
    }

    /**
     * Tears down the secondary view and any earlier primary view, then builds a new AdViewBase
     * from the primary button config. An unlisted type returns with no primary view, while
     * CUSTOM_LAYOUT_CONFIG without a layout or click callback still builds one with a null config.
     * The view is attached on a later main-loop turn, after the orientation request.
     */
    private void setupPrimaryView() {
        rootLayout.removeAllViews();
        // clear the secondary views
        if (secondaryView != null) {
            secondaryView.pause();
            secondaryView.removeAllViews();
            secondaryView = null;
        }
        if (primaryView != null) {
            primaryView.removeAllViews();
        }
        primaryView = null;

        AdViewBase.Config config = null;
        switch (adConfig.primaryButton.type) {
            case BUTTON_PLACEMENT_CONFIG: {
                config = new AdViewBase.Config(adConfig.primaryButton.buttonPlacement, viewConfig.ad);
                break;
            }
            case CUSTOM_LAYOUT_CONFIG: {
                if (adConfig.primaryButton.customLayout != null && clickCallback != null) {
                    config = new AdViewBase.Config(adConfig.primaryButton.customLayout);
                }
                break;
            }
            default:
                return;
        }
        primaryView = new AdViewBase(activity, resourceLoader,
                movieView, viewConfig, this,
                config,
                screenInfo,
                adEventSender, htmlClickCallback, clickCallback,
                fullScreenListener);
        // attach 前に画面の向きを設定する
        int targetOrientation = primaryView.getOrientation();
        activity.setRequestedOrientation(targetOrientation);

        Runnable attachView = new SafeTask() {
            @Override
            void execute() {
                primaryView.attach();
                rootLayout.addView(primaryView);
            }
        };

        mainHandler.post(attachView);
    }

    /**
     * Replaces what is shown with the view for the secondary button type: a call-to-action
     * AdLayoutView, or an AdViewBase when a custom layout is set. REPLAY and EXIT_FULL_SCREEN
     * build nothing and replay or close instead. Replay's setupPrimaryView leaves secondaryView
     * null, so the attach step below is skipped.
     */
    private void setupSecondaryView() {
        rootLayout.removeAllViews();
        // clear primary view
        if (primaryView != null) {
            primaryView.pause();
            primaryView.removeAllViews();
            primaryView = null;
        }
        if (secondaryView != null) {
            secondaryView.removeAllViews();
        }
        secondaryView = null;
        switch (adConfig.secondaryButton.type) {
            case CALL_TO_ACTION: {
                secondaryView = new AdLayoutView(activity, resourceLoader,
                        this.movieView,
                        this.viewConfig,
                        this,
                        adConfig.secondaryButton.callToAction,
                        screenInfo,
                        adEventSender,
                        clickCallback,
                        fullScreenListener);
                break;
            }
            case CUSTOM_LAYOUT: {
                if (adConfig.secondaryButton.customLayout != null) {
                    secondaryView = new AdViewBase(activity, resourceLoader, movieView,
                                                   viewConfig, this,
                                                   new AdViewBase.Config(adConfig.secondaryButton.customLayout),
                                                   screenInfo, adEventSender, htmlClickCallback,
                                                   clickCallback, fullScreenListener);
                }
                break;
            }
            case REPLAY: {
                replay();
                break;
            }
            case EXIT_FULL_SCREEN: {
                close();
                break;
            }
        }

        // With CUSTOM_LAYOUT and no layout set, nothing is attached and the root stays empty.
        if (secondaryView != null) {
            final int targetOrientation = secondaryView.getOrientation();
            // attachの前にsetRequestedOrientationをするようにする
            activity.setRequestedOrientation(targetOrientation);

            Runnable attachView = new SafeTask() {
                @Override
                void execute() {
                    secondaryView.attach();
                    rootLayout.addView(secondaryView);
                }
            };

            mainHandler.post(attachView);
        }
    }

    /**
     * Polls every 200 ms whether this app's process is in the foreground and closes once it is
     * not; handleClick starts it for a redirecting click.
     */
    private void startActivityWatch() {
        // アプリがフォアグラウンドでなくなったら閉じる
        final class ActivityWatchTask extends SafeTask {
            private final int timeoutMs = 5000;
            private int attempts = 0;

            void execute() {
                // attempts is compared before it grows, against 5000 / 200 = 25, so at most 26
                // checks run over about 5 s before the watch stops without closing.
                if (attempts++ > timeoutMs / 200) {
                    return;
                }
                boolean activityAlive = false;
                ActivityManager acm = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appsInfo = acm.getRunningAppProcesses();
                // A null process list leaves activityAlive false, which closes.
                if (appsInfo != null) {
                    String packageName = activity.getPackageName();
                    for (ActivityManager.RunningAppProcessInfo appInfo : appsInfo) {
                        // Only a process whose name equals the package name and whose importance
                        // is foreground counts.
                        if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                && appInfo.processName.equals(packageName)) {
                            // Activity が Foreground にあるかどうか
                            activityAlive = true;
                            break;
                        }
                    }
                }
                if (!activityAlive) {
                    close();
                } else {
                    mainHandler.postDelayed(this, 200);
                }
            }
        }

        mainHandler.post(new ActivityWatchTask());
    }

    /**
     * Reads the activity thread's record map through reflection and returns the activity of the
     * first record not marked paused, in the map's iteration order. Any failure along the way
     * yields null, which the constructor turns into an exception.
     */
    @Nullable
    private static Activity findCurrentActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activity;
            activity = activityThreadClass.getDeclaredField("mActivities");
            activity.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activity.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field paused = activityRecordClass.getDeclaredField("paused");
                paused.setAccessible(true);
                if (!paused.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Throwable t) {
            // reflection failed
        }
        return null;
    }

    /**
     * Seeks to 0 unless playback.keepPosition is set, and applies the playback sound setting; any
     * other value leaves sound as it is. It then installs the content and picks what to show: the
     * secondary action for an already completed movie, otherwise a new primary view. The dialog
     * itself is shown on a later main-loop turn, after any attach task posted by those setups.
     */
    final void show() {
        com.elvovia.ad.internal.ad.Ad.AdSetup.PlaybackSetup playback = adConfig.playback;
        if (!playback.keepPosition) {
            seekTo(0);
        }
        switch (playback.sound) {
            case ENABLE:
                moviePlayer.applySoundEnabled(true);
                break;
            case DISABLE:
                moviePlayer.applySoundEnabled(false);
                break;
            default:
                break;
        }
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootLayout);
        // ダイアログが閉じられたら close する
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public final void onDismiss(final DialogInterface dialog) {
                try {
                    // Dismissal by any route reaches close. When close itself dismissed the
                    // dialog, its guard returns at once.
                    close();
                } catch (Throwable t) {
                    ErrorReporter.reportError(t);
                }
            }
        });
        if (movieView.isCompleted()) {
            showCurrentAction();
        } else {
            setupPrimaryView();
        }

        mainHandler.post(new SafeTask() {
            @Override
            void execute() {
                // The movie is unpaused before the dialog appears, and the screen size is recorded
                // so the update task's first comparison sees no change.
                movieView.setPaused(false);
                // 現在の画面サイズを保存
                lastScreenWidth = screenInfo.getScreenWidth();
                lastScreenHeight = screenInfo.getScreenHeight();
                dialog.show();
                // WindowManagerのレイアウトパラメーターを更新する
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                // Copies the window's current attributes and overrides only width and height,
                // after show has created the window.
                params.copyFrom(dialog.getWindow().getAttributes());
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setAttributes(params);
            }
        });

    }

    final void seekTo(int timeMs) {
        moviePlayer.seekTo(timeMs);
    }

    @Override
    public final void onTimeUpdate(final int timeMs, final int durationMs) {
        if (primaryView != null) {
            primaryView.onTimeUpdate(timeMs, durationMs);
        }
        if (secondaryView != null) {
            secondaryView.onTimeUpdate(timeMs, durationMs);
        }
    }

    /**
     * Passes the current position to the controller's handleClick. The foreground watch starts
     * only when redirectFlag is true.
     */
    final void handleClick(boolean redirectFlag) {
        final int position = movieView.getCurrentPosition();
        moviePlayer.handleClick(position);

        if (redirectFlag) {
            startActivityWatch();
        }
    }

    /**
     * Runs the secondary button action. show calls it when the movie has already completed, and an
     * unlisted type does nothing.
     */
    final void showCurrentAction() {
        switch (adConfig.secondaryButton.type) {
            case CALL_TO_ACTION:
            case CUSTOM_LAYOUT:
                setupSecondaryView();
                break;
            case REPLAY:
                replay();
                break;
            case EXIT_FULL_SCREEN:
                close();
                break;
        }
    }

    final void setSoundEnabled(boolean isSoundEnabled) {
        moviePlayer.applySoundEnabled(isSoundEnabled);
    }

    /**
     * Closes the full screen and then the ad, whatever its format.
     */
    final void closeAd() {
        // Set before close so that close reports through handleClose; if close has already run,
        // the flag changes nothing.
        closeAd = true;
        close();
    }

    /**
     * getAndSet lets the body run once even when back, dismiss, swipe and the foreground watch all
     * fire. Sound follows the close setup: CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN restores
     * the state saved at construction, and an unlisted value leaves it.
     */
    final void close() {
        if (closed.getAndSet(true)) {
            return;
        }
        if (primaryView != null) {
            primaryView.pause();
        }
        if (secondaryView != null) {
            secondaryView.pause();
        }
        com.elvovia.ad.internal.ad.Ad.AdSetup.CloseSetup close = this.adConfig.close;
        switch (close.sound) {
            case CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN:
                moviePlayer.applySoundEnabled(soundEnabledBeforeFullScreen);
                break;
            case ENABLE:
                moviePlayer.applySoundEnabled(true);
                break;
            case DISABLE:
                moviePlayer.applySoundEnabled(false);
                break;
        }

        // The position is read after dismiss, and the movie is unpaused before it is handed back.
        // VIDEO_REWARD and closeAd report it through handleClose; other formats use exitFullScreen.
        dialog.dismiss();
        final int timeMs = movieView.getCurrentPosition();
        movieView.setPaused(false);
        // Restores the orientation saved at construction, undoing what the primary or secondary
        // view requested.
        activity.setRequestedOrientation(originalOrientation);
        if (closeAd || viewConfig.format == FiveAdFormat.VIDEO_REWARD) {
            moviePlayer.handleClose(timeMs);
        } else {
            moviePlayer.exitFullScreen(timeMs);
        }
    }

    final void replay() {
        // Rebuilds the primary view before replaying.
        setupPrimaryView();
        moviePlayer.replay();
    }

    final boolean hasSecondaryView() {
        return this.secondaryView != null;
    }

    // Whether the screen is now wider than tall.
    final boolean isLandscape() {
        return screenInfo.getScreenWidth() > screenInfo.getScreenHeight();
    }
}
