package com.elvovia.ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.format.endcard.Alignment;
import com.elvovia.ad.internal.ad.format.endcard.EndCardButton;
import com.elvovia.ad.internal.ad.format.endcard.EndCardConfig;
import com.elvovia.ad.internal.ad.format.endcard.ShowCondition;

import java.util.HashMap;
import java.util.Map;

/**
 * End-card view with an optional full-size background image and a centered vertical stack of
 * action buttons, built from EndCardConfig.
 */
class AdLayoutView extends AdViewBase {
    private final Activity activity;
    private final AssetCache assets;
    private final AdViewBase2 container;
    private final EndCardConfig adData;
    private final FullScreenAdController playerControls;
    private final ScreenInfoProvider displaySize;

    private static final String TAG = AdLayoutView.class.toString();

    private final Map<View, ShowCondition> viewActions = new HashMap<>();

    @Nullable private AdOverlayHolder overlayHolder = null;
    // background image view
    @Nullable private ImageView imageView = null;

    @Override
    protected final void setupViews() {
        super.setupViews();

        ViewUtil.unsetOnClickListeners(viewActions.keySet());

        // setupViews can run more than once, so the previous background is recycled and cleared
        // before a new one is built.
        ViewUtil2.recycleImageView(imageView);
        imageView = null;
        // Every click handler here catches Throwable and reports it, so a failure while handling a
        // tap never escapes into the view's click dispatch.
        setOnClickListener(
                new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        try {
                            handleClick();
                        } catch (Throwable t) {
                            ErrorReporter.reportError(t);
                        }
                    }
                });

        if (adData.backgroundImage != null && imageView == null) {
            final CachedFile f = assets.getEntry(adData.backgroundImage);
            // The background is skipped when the asset is not cached or its file is gone. If
            // decoding fails, imageView is still kept but never added, and release recycles it.
            if (f != null && f.isFullyCached()) {
                imageView = new ImageView(activity);

                final Result result = BitmapFactoryUtil.decodeFile(f);
                if (result.success) {
                    imageView.setImageBitmap((Bitmap) result.value);
                    container.addView(
                            imageView,
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        }

        if (adData.buttons != null && adData.buttons.size() > 0) {
            // Width and height are read before update() runs, so button sizes use the dimensions
            // from before this refresh.
            final int w = displaySize.getWidth();
            final int h = displaySize.getHeight();
            displaySize.update();
            // buttons are stacked vertically in the middle of the view
            final LinearLayout btnLayout = new LinearLayout(activity);
            btnLayout.setOrientation(LinearLayout.VERTICAL);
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
                                    switch (element.action) {
                                        case REPLAY:
                                            playerControls.replay();
                                            break;
                                        case EXIT_FULL_SCREEN:
                                            playerControls.close();
                                            break;
                                        case REDIRECT:
                                            // redirectFlag is unboxed here. A null flag throws,
                                            // and the catch below reports it.
                                            playerControls.onPlaybackReady(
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

            addOverlay(btnLayout, layoutParams, ShowCondition.ALWAYS);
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
        this.playerControls = playerControls;
        this.adData = adData;
        this.displaySize = displaySize;
    }

    /**
     * The base release runs first, then the background bitmap is recycled. Clearing the field
     * keeps a later release from recycling the same view again.
     */
    @Override
    final void release() {
        super.release();
        ViewUtil2.recycleImageView(imageView);
        imageView = null;
    }
}
