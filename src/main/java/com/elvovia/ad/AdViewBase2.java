/*
 * Hosts an ad creative inside a FrameLayout. It holds one inner container whose children all share
 * a single LayoutParams object, and on each measure pass that sees a change it resizes and shifts
 * those children so that an optional crop rectangle of the creative fills the view. The static
 * factory picks the movie or image subclass from the ad's creative type, and the abstract methods
 * are the playback interface that callers drive on either subclass. The update interval,
 * main-thread Handler, lock and update timer are shared with subclasses, and addContent and
 * setCrop hold that lock.
 */
package com.elvovia.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.ad.custom_layout.CropRect;
import com.elvovia.ad.internal.ad.AdSize;

abstract class AdViewBase2 extends FrameLayout {
    private static final String className = AdViewBase2.class.toString();

    private final Context context;
    private final AdSize adCreative;
    /**
     * Fixed at 200 ms by the constructor; MovieAdView, for example, removes an old TextureView
     * three intervals later, 600 ms.
     */
    protected final long updateIntervalMs;
    private final FrameLayout contentContainer;
    /**
     * Every child added through addContent gets this same instance, and onMeasure mutates it in
     * place, so a size or margin change applies to all children at once.
     */
    private final FrameLayout.LayoutParams contentParams;
    protected final Handler mainHandler;
    /**
     * Guards the content container and crop here, and in MovieAdView all player fields, which the
     * movie listener classes also change under it.
     */
    protected final Object lock = new Object();
    protected final AdViewUpdateTimer updateTimer;

    @Nullable
    private CropRect cropRect = null;
    /**
     * These two hold the last raw MeasureSpec ints, with mode and size packed together, not pixel
     * sizes; onMeasure compares them to skip work when nothing changed.
     */
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Set by setCrop when the crop really changes, so the next onMeasure recomputes even if both
     * specs are unchanged.
     */
    private boolean layoutDirty = false;

    /**
     * The child takes the shared params as they stand now and follows every later onMeasure
     * update.
     */
    protected final void addContent(View v) {
        synchronized (lock) {
            contentContainer.addView(v, contentParams);
        }
    }

    // Visible share of the content area, 0.0 when the view is not on screen.
    protected final double getViewableRatio() {
        if (!ViewUtil2.isOnScreen(context, this)) {
            return 0.0;
        } else {
            // Visible pixel area over the container's full area, for example 200x100 visible of a
            // 400x100 container gives 20000 / 40000 = 0.5.
            return (double)ViewUtil2.getVisibleArea(contentContainer)
                    / (contentContainer.getWidth() * contentContainer.getHeight());
        }
    }

    /**
     *  @param geometry if not set, fill parent.
     */
    AdViewBase2(
            Context context,
            @NonNull AdSize creative,
            @Nullable Geometry geometry,
            AdViewUpdateTimer pool
    ) {
        super(context);
        this.context = context;
        this.adCreative = creative;
        this.updateIntervalMs = 200L;
        this.contentContainer = new FrameLayout(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.updateTimer = pool;

        // Without geometry the container fills this view and content starts at 0x0; the first
        // onMeasure gives it the measured size.
        if (geometry == null) {
            addView(this.contentContainer, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            contentParams = new FrameLayout.LayoutParams(0, 0);
        } else {
            // With geometry the container gets a fixed size and content gets the video size, moved
            // left and up by the offsets; onMeasure recomputes width, height and the top and left
            // margins whenever a spec or the crop changes.
            addView(this.contentContainer, new LayoutParams(
                    geometry.containerWidth, geometry.containerHeight));
            contentParams = new FrameLayout.LayoutParams(
                    geometry.videoWidth, geometry.videoHeight);
            contentParams.leftMargin = - geometry.offsetX;
            contentParams.topMargin = - geometry.offsetY;
            contentParams.rightMargin = geometry.videoWidth - geometry.offsetX;
            contentParams.bottomMargin = geometry.videoHeight - geometry.offsetY;
        }
    }

    /**
     * Picks the subclass from the creative type; a movie is built with no geometry, so it fills
     * its parent, and with no click action. The AdFileStore and DownloadErrorHandler are passed
     * only to the movie view, and any other type throws a RuntimeException carrying the type's
     * value.
     */
    static AdViewBase2 create(
            Context context,
            AdFileStore eventHandler,
            DownloadErrorHandler resourceProvider,
            AssetCache assetCache,
            AdHolder2 adViewParams,
            AdEventListener2 eventSender,
            AdViewUpdateTimer adViewUpdateTimer) {
        final AdViewBase2 adView;
        CreativeType creativeType = adViewParams.ad.creativeType;
        switch (creativeType) {
            case MOVIE:
                adView = new MovieAdView(context, eventHandler, resourceProvider, assetCache, adViewParams, eventSender, null, false, adViewUpdateTimer);
                break;
            case IMAGE:
                adView = new ResizableImageView(context, adViewParams, assetCache, eventSender, adViewUpdateTimer);
                break;
            default:
                throw new RuntimeException("Unknown CreativeType: " + creativeType.value);
        }
        return adView;
    }

    /**
     * Playback interface; MovieAdView maps these onto its MoviePlayer and state fields.
     */
    abstract void seekTo(int msec);

    abstract MoviePlayer getMoviePlayer();

    abstract int getCurrentPosition();

    abstract int getDuration();

    abstract int getMaxDuration();

    abstract boolean isCompleted();

    abstract boolean isSoundEnabled();

    abstract void reset();

    abstract boolean isPaused();

    abstract void setPaused(boolean paused);

    abstract boolean isPlaying();

    abstract void stop();

    abstract void onShown();

    abstract void setViewCallback(PlayerAction viewCallback);

    abstract void onTimerUpdate();

    abstract void showTextureView(final Runnable runnable);

    abstract void setSoundEnabled(boolean soundEnabled);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Recomputes only when a spec changed or layoutDirty is set; otherwise the children
            // keep their params and only the parent measure runs.
            if (measuredWidth != widthMeasureSpec ||
                    measuredHeight != heightMeasureSpec ||
                    layoutDirty) {
                measuredWidth = widthMeasureSpec;
                measuredHeight = heightMeasureSpec;
                layoutDirty = false;
                final int wrapWidth = MeasureSpec.getSize(widthMeasureSpec);
                final int wrapHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (cropRect == null) {
                    contentParams.width = wrapWidth;
                    contentParams.height = wrapHeight;
                    contentParams.topMargin = 0;
                    contentParams.leftMargin = 0;
                } else {
                    // The content is scaled so that the crop fills the view, then moved so the
                    // crop's corner sits at the origin, all in truncating int math. For a 1280x720
                    // creative, a 640x360 crop at (320,180) and a 320x180 spec: width 1280*320/640
                    // = 640, height 720*180/360 = 360, topMargin -(180*360/720) = -90, leftMargin
                    // -(320*640/1280) = -160.
                    contentParams.width =
                            adCreative.width * wrapWidth / cropRect.width;
                    contentParams.height =
                            adCreative.height * wrapHeight / cropRect.height;
                    contentParams.topMargin =
                            - (cropRect.y * contentParams.height / adCreative.height);
                    contentParams.leftMargin =
                            - (cropRect.x * contentParams.width / adCreative.width);
                }
                // The mutated params are set on each child again so that each child requests a new
                // layout with the new values.
                for (int i = 0; i < contentContainer.getChildCount(); ++i) {
                    contentContainer.getChildAt(i).setLayoutParams(contentParams);
                }
            }
        } catch (Throwable e) {
            // Errors are reported and swallowed so that super.onMeasure below still runs and the
            // view keeps a measured size.
            ErrorReporter.reportError(e);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    final void setCrop(@Nullable final CropRect cropRect) {
        synchronized (lock) {
            // Two nulls are ignored, as is a non-null crop equal to the current one; null to
            // non-null, non-null to null and a different rect are stored. Nothing asks for layout
            // here, so the crop takes effect at the next measure pass.
            if ((cropRect != null || this.cropRect != null) &&
                    (cropRect == null || !cropRect.equals(this.cropRect))) {
                this.layoutDirty = true;
                this.cropRect = cropRect;
            }
        }
    }

    /**
     * Pixel values: the video's full size, the offset that onMeasure's constructor counterpart
     * shifts it by, and the fixed size of the container that shows it.
     */
    static final class Geometry {
        final int videoWidth;
        final int videoHeight;
        final int offsetX;
        final int offsetY;
        final int containerWidth;
        final int containerHeight;

        Geometry(final int videoWidth, final int videoHeight, final int offsetX, final int offsetY, final int containerWidth, final int containerHeight) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.containerWidth = containerWidth;
            this.containerHeight = containerHeight;
        }
    }
}
