/*
 * Builds an end-card ad view. Each setupViews call clears old click handlers and any previous
 * background image, routes taps on the view itself to handleClick, and shows the configured
 * background image over the whole container when that image is fully cached and decodes. release
 * drops the image again, so setup and release can repeat.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.format.endcard.EndCardConfig;
import com.elvovia.ad.internal.ad.format.endcard.ShowCondition;

import java.util.HashMap;
import java.util.Map;

class AdLayoutView extends AdViewBase {
    private final Activity activity;
    private final AssetCache assets;
    private final AdViewBase2 container;
    private final EndCardConfig adData;

    private static final String TAG = AdLayoutView.class.toString();

    /**
     * setupViews strips click listeners from every view that is a key here.
     */
    private final Map<View, ShowCondition> viewActions = new HashMap<>();

    @Nullable private AdOverlayHolder overlayHolder = null;
    // background image view
    @Nullable private ImageView imageView = null;

    @Override
    protected final void setupViews() {
        super.setupViews();

        ViewUtil.unsetOnClickListeners(viewActions.keySet());

        // Recycling and clearing the field first stops repeated setups from keeping stale bitmaps,
        // and it lets the imageView == null check below pass.
        ViewUtil2.recycleImageView(imageView);
        imageView = null;
        setOnClickListener(
                new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Any Throwable from handleClick is reported instead of thrown, so a
                        // failing click does not escape the click dispatch.
                        try {
                            handleClick();
                        } catch (Throwable t) {
                            ErrorReporter.reportError(t);
                        }
                    }
                });

        if (adData.backgroundImage != null && imageView == null) {
            final CachedFile f = assets.getEntry(adData.backgroundImage);
            // An absent or partly cached file is skipped, and no background view is created.
            if (f != null && f.isFullyCached()) {
                imageView = new ImageView(activity);

                final Result<Bitmap> result = BitmapFactoryUtil.decodeFile(f);
                // If decoding fails, the ImageView stays in the field without being added to the
                // container, so release still recycles it.
                if (result.success) {
                    imageView.setImageBitmap(result.value);
                    container.addView(
                            imageView,
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        }
    }

    AdLayoutView(
            Activity activity,
            AssetCache assets,
            AdViewBase2 container,
            AdHolder2 holder,
            FullScreenAdController playerControls,
            EndCardConfig adData,
            ScreenInfoProvider displaySize,
            AdOverlay overlay,
            CustomLayoutView.OnLayoutClickListener clickEventListener,
            SwipeDismissListener.SwipeListener swipeListener) {
        super(
                activity,
                assets,
                container,
                holder,
                playerControls,
                new Config(adData, holder.ad),
                displaySize,
                overlay,
                null,
                clickEventListener,
                swipeListener);
        this.activity = activity;
        this.assets = assets;
        this.container = container;
        this.adData = adData;
    }

    /**
     * The parent is released first, and then the background is recycled, which mirrors the cleanup
     * at the start of setupViews.
     */
    @Override
    final void release() {
        super.release();
        ViewUtil2.recycleImageView(imageView);
        imageView = null;
    }
}
