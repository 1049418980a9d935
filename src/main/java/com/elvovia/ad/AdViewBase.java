/*
 * The constructor only stores its parts. attach, and later onSizeChanged, call setupViews, which
 * clears the view and rebuilds it for the current screen size. The movie view is placed through
 * the shared AdOverlay, either inside a CustomLayoutView or alone with a fitted size and a click
 * handler. End card buttons go on top as overlays that call the FullScreenAdController. The
 * movie's time reaches the custom layout through onTimeUpdate and updatePosition, and swipes pause
 * and resume the movie. pause releases the listeners once and stops all later rebuilds and
 * updates.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.custom_layout.LayoutConfig;
import com.elvovia.ad.internal.ad.format.endcard.Alignment;
import com.elvovia.ad.internal.ad.format.endcard.EndCardButton;
import com.elvovia.ad.internal.ad.format.endcard.EndCardConfig;
import com.elvovia.ad.internal.ad.format.endcard.ShowCondition;

import java.util.HashMap;
import java.util.Map;

/**
 * A full-screen view of an ad: the primary view while the movie plays or the secondary view
 * after it. It shows the movie view, alone and fitted to the screen or placed by a custom layout,
 * with overlay views on top, and can be swiped away.
 */
class AdViewBase extends FrameLayout {
    private final Activity activity;
    private final AssetCache assets;
    private final AdViewBase2 movieView;
    private final AdHolder2 holder;
    private final FullScreenAdController controller;
    @Nullable
    private final Config config;
    private final ScreenInfoProvider screenInfo;
    private final AdOverlay overlay;
    @Nullable
    private final HtmlAd.Callback htmlCallback;
    @Nullable
    private final CustomLayoutView.OnLayoutClickListener clickListener;
    @Nullable
    private final SwipeDismissListener.SwipeListener swipeListener;
    /**
     * Holds the views added by addOverlay, each with its show condition; release uses the keys to
     * drop their click listeners.
     */
    private final Map<View, ShowCondition> overlays = new HashMap<>();
    /**
     * Set only when the config has a layout; while it is null, the time updates do nothing.
     */
    @Nullable
    private CustomLayoutView customLayout = null;
    // set by pause(); the view no longer follows the movie
    private boolean paused = false;
    // the movie was paused by a swipe and is resumed when the swipe is cancelled
    private boolean pausedBySwipe = false;

    /**
     * What the view shows: an end card's settings with the ad, or a custom layout.
     */
    static final class Config {
        @Nullable
        final EndCardConfig endCard;
        @Nullable
        final Ad ad;
        @Nullable
        final LayoutConfig layout;

        /**
         * This constructor leaves the layout null and the layout constructor leaves the end card
         * and ad null, so setupViews picks its branch by the layout alone.
         */
        Config(final EndCardConfig endCard, final Ad ad) {
            this.endCard = endCard;
            this.ad = ad;
            this.layout = null;
        }

        Config(final LayoutConfig layout) {
            this.endCard = null;
            this.ad = null;
            this.layout = layout;
        }
    }

    AdViewBase(
            final Activity activity,
            final AssetCache assetCache,
            final AdViewBase2 movieView,
            final AdHolder2 holder,
            final FullScreenAdController controller,
            @Nullable final Config config,
            final ScreenInfoProvider screenInfo,
            final AdOverlay overlay,
            @Nullable final HtmlAd.Callback htmlCallback,
            @Nullable final CustomLayoutView.OnLayoutClickListener clickListener,
            @Nullable final SwipeDismissListener.SwipeListener swipeListener) {
        // Nothing is built here; the content comes from attach.
        super(activity);
        this.activity = activity;
        this.assets = assetCache;
        this.movieView = movieView;
        this.holder = holder;
        this.controller = controller;
        this.config = config;
        this.screenInfo = screenInfo;
        this.overlay = overlay;
        this.htmlCallback = htmlCallback;
        this.clickListener = clickListener;
        this.swipeListener = swipeListener;
    }

    /**
     * Builds the content anew for the current screen size: a custom layout holding the movie
     * view, or the movie view alone. A tap on the movie view alone is a click on the ad.
     */
    protected void setupViews() {
        // Clearing first lets setupViews run again on a size change without stacking old content
        // or keeping stale overlays or a stale layout.
        removeAllViews();
        overlays.clear();
        customLayout = null;
        final int screenWidth = screenInfo.getScreenWidth();
        final int screenHeight = screenInfo.getScreenHeight();

        if (config != null && config.layout != null) {
            final CustomLayoutView layoutView = new CustomLayoutView(activity);
            layoutView.setLayoutConfig(config.layout);
            layoutView.attachMovieView(movieView, holder, htmlCallback, clickListener, swipeListener);
            // The layout is fitted by its own declared size, not by the ad's size.
            addView(layoutView, fitParams(config.layout.width, config.layout.height, screenWidth, screenHeight));
            // attachMovieView runs first; then the overlay detaches the movie view from its
            // current parent and adds it to the layout.
            overlay.addMovieView(layoutView);
            customLayout = layoutView;
        } else {
            movieView.setCrop(null);
            final Ad ad = getAd();
            // The movie view becomes this view's child, centered at the ad's fitted size.
            overlay.attach(this, fitParams(ad.adSize.width, ad.adSize.height, screenWidth, screenHeight));
            // Only this branch handles taps on the whole view; with a custom layout, the layout is
            // given clickListener instead.
            setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    try {
                        handleClick();
                    } catch (Throwable t) {
                        ErrorReporter.reportError(t);
                    }
                }
            });
        }
        // The buttons are added after the content, and a FrameLayout draws later children on top,
        // so they sit above the movie.
        if (config != null && config.endCard != null) {
            addButtons(config.endCard);
        }
        // Set on every build; with a custom layout, swipeListener was also handed to the layout.
        setOnTouchListener(new SwipeDismissListener(this, null, swipeListener));
    }

    /**
     * The end card's or the primary view's buttons, stacked in the middle on top of the content.
     */
    private void addButtons(final EndCardConfig adData) {
        // With no buttons, nothing is added and screenInfo.update is not called.
        if (adData.buttons != null && adData.buttons.size() > 0) {
            // Width and height are read before update() runs, so button sizes use the dimensions
            // from before this refresh.
            final int w = screenInfo.getWidth();
            final int h = screenInfo.getHeight();
            screenInfo.update();
            // buttons are stacked vertically in the middle of the view
            final LinearLayout btnLayout = new LinearLayout(activity);
            btnLayout.setOrientation(LinearLayout.VERTICAL);
            // Buttons stack from top to bottom in list order.
            for (final EndCardButton element : adData.buttons) {
                // A button whose image asset cannot be turned into a view is left out of the
                // stack.
                final View v = ViewUtil.createAssetView(activity, assets, element.image);
                if (v == null) {
                    continue;
                }
                // Only the width and height are used here. They are copied into LinearLayout
                // params because the parent is a LinearLayout.
                final FrameLayout.LayoutParams layoutParams =
                        ViewUtil.createLayoutParams(w, element.size, h);

                v.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                try {
                                    // An action not listed here is ignored.
                                    switch (element.action) {
                                        case REPLAY:
                                            controller.replay();
                                            break;
                                        case EXIT_FULL_SCREEN:
                                            controller.close();
                                            break;
                                        case REDIRECT:
                                            // redirectFlag is unboxed here. A null flag throws,
                                            // and the catch below reports it.
                                            controller.handleClick(
                                                    adData.redirectFlag.booleanValue());
                                            break;
                                    }
                                } catch (Throwable t) {
                                    ErrorReporter.reportError(t);
                                }
                            }
                        });

                btnLayout.addView(
                        v, new LinearLayout.LayoutParams(layoutParams.width, layoutParams.height));
            }

            // Wrap-content size with MIDDLE_CENTER gravity keeps the button stack centered at its
            // natural size.
            final FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            ViewUtil.setGravity(layoutParams, Alignment.MIDDLE_CENTER);

            // Recorded in overlays with ALWAYS, so release can unset its click listener.
            addOverlay(btnLayout, layoutParams, ShowCondition.ALWAYS);
        }
    }

    // the ad the config names, else the shown one
    private Ad getAd() {
        return config != null && config.ad != null ? config.ad : holder.ad;
    }

    /**
     * The largest size of the content's aspect ratio that fits the screen, centered. Content of
     * unknown size fills the screen.
     */
    private static FrameLayout.LayoutParams fitParams(final int contentWidth, final int contentHeight,
                                                      final int screenWidth, final int screenHeight) {
        if (contentWidth <= 0 || contentHeight <= 0) {
            return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        }
        // Example: 1280x720 content on a 1080x1920 screen gives scale min(0.84375, 2.67) =
        // 0.84375, so 1080x607 after truncation. Taking the smaller ratio keeps both sides on the
        // screen.
        final double scale = Math.min((double) screenWidth / contentWidth, (double) screenHeight / contentHeight);
        return new FrameLayout.LayoutParams((int) (contentWidth * scale), (int) (contentHeight * scale),
                Gravity.CENTER);
    }

    /**
     * Drops the listeners and the built content references. The views stay until replaced.
     */
    void release() {
        // The views and the movie view stay attached; only the handlers and references go, so a
        // released view no longer reacts to taps or swipes.
        setOnClickListener(null);
        setOnTouchListener(null);
        ViewUtil.unsetOnClickListeners(overlays.keySet());
        overlays.clear();
        customLayout = null;
    }

    /**
     * A click on the ad opens its redirect; the end card's redirect flag also closes the full
     * screen when the app leaves the foreground.
     */
    final void handleClick() {
        // A missing end card or a null flag counts as false.
        final boolean redirectFlag = config != null && config.endCard != null
                && Boolean.TRUE.equals(config.endCard.redirectFlag);
        controller.handleClick(redirectFlag);
    }

    final void addOverlay(final View view, final FrameLayout.LayoutParams params, final ShowCondition condition) {
        overlays.put(view, condition);
        addView(view, params);
    }

    /**
     * The movie holds still while the view is dragged.
     */
    final void onSwipeStart() {
        // Pauses only a movie that is playing, and only while the view still follows it;
        // pausedBySwipe records that the swipe caused the pause.
        if (!paused && !movieView.isPaused()) {
            pausedBySwipe = true;
            movieView.setPaused(true);
        }
    }

    final void onSwipeCancel() {
        // Resumes only what the swipe paused, so a movie that was already paused before the drag
        // stays paused.
        if (pausedBySwipe) {
            pausedBySwipe = false;
            movieView.setPaused(false);
        }
    }

    /**
     * The screen size changed: the content is built again for the new size.
     */
    final void onSizeChanged() {
        // After pause, a size change is ignored, so a released view is not rebuilt.
        if (!paused) {
            setupViews();
        }
    }

    /**
     * Re-evaluates the custom layout's conditions at the position while the movie does not play,
     * so elements that depend on the pause or sound state follow it; during playback
     * onTimeUpdate does.
     */
    final void updatePosition(final int timeMs) {
        if (paused || customLayout == null || movieView.isPlaying()) {
            return;
        }
        // The layout's current size on screen is passed as the area.
        customLayout.layoutElements(timeMs, customLayout.getWidth(), customLayout.getHeight());
    }

    final void onTimeUpdate(final int timeMs, final int durationMs) {
        if (paused || customLayout == null) {
            return;
        }
        // Forwarded during playback as well, unlike updatePosition.
        customLayout.onTimeUpdate(timeMs, durationMs);
    }

    /**
     * Called when the view is taken away: it stops following the movie and is released.
     */
    final void pause() {
        // A second call does nothing. paused is never cleared, so the view stays detached from the
        // movie for good.
        if (paused) {
            return;
        }
        paused = true;
        release();
    }

    /**
     * The orientation the activity is asked for: landscape for wider content, portrait for
     * taller, unspecified when the size is unknown or square.
     */
    final int getOrientation() {
        final int width;
        final int height;
        if (config != null && config.layout != null) {
            width = config.layout.width;
            height = config.layout.height;
        } else {
            width = getAd().adSize.width;
            height = getAd().adSize.height;
        }
        // Example: a 1280x720 ad gives sensor landscape. A layout's declared size takes precedence
        // over the ad's size.
        if (width > height) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        if (height > width) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
        // Equal sides, including a size of 0 by 0, end up here.
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * Builds the content and takes the movie view; runs before the view is added to the screen.
     */
    final void attach() {
        // The same rebuild that onSizeChanged runs, except that it is not skipped while paused.
        setupViews();
    }
}
