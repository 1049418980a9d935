/*
 * Shows a still-image creative. On show it decodes the cached main resource into an ImageView,
 * lays a transparent view over the configured clickable area to report taps, and adds corner
 * buttons to the overlay layout. Every rectangle from ImageAdConfig is given in the ad's design
 * size and is rescaled to the margin size before use. load does nothing, so show does all the
 * work, and release detaches each view that show created.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.creative.layout.ButtonConfig;
import com.elvovia.ad.internal.ad.creative.layout.ButtonPosition;
import com.elvovia.ad.internal.ad.creative.layout.DisplayTiming;
import com.elvovia.ad.internal.ad.creative.layout.ImageAdConfig;

class ImageAd implements AdView {
    private static final String TAG = "com.elvovia.ad.az";
    private final Context context;
    private final AssetCache assetCache;
    private final AdHolder2 sizedAd;
    private final AdViewLayout screenInfo;
    private final MovieAdView adUnit;
    private final FrameLayout contentLayout;
    private final FrameLayout overlayLayoutParent;
    private final AdController eventReporter;
    /**
     * Positions and sizes of the image and of the clickable area, in the design coordinates of
     * sizedAd.ad.adSize.
     */
    private final ImageAdConfig imageConfig;


    private @Nullable ImageView imageView;

    // 広告がクリックされたことを検出する処理はこの透明なclickableViewによって実装されます。
    private @Nullable View clickableView;

    // 右上、左上、広告の領域外の右下の部分に表示されるUIエレメントも広告の本体とは別のviewとして実装されます。
    private @Nullable View topRightView;
    private @Nullable View topLeftView;

    // 広告の外側に表示されるbottomRightのViewです。
    private @Nullable FrameLayout bottomRightView;

    ImageAd(Context context,
            AssetCache assetCache,
            AdHolder2 sizedAd,
            AdViewLayout screenInfo,
            MovieAdView adUnit,
            FrameLayout contentLayout,
            FrameLayout overlayLayoutParent,
            AdController eventReporter,
            ImageAdConfig imageConfig)
    {
        this.context = context;
        this.assetCache = assetCache;
        this.sizedAd = sizedAd;
        this.screenInfo = screenInfo;
        this.adUnit = adUnit;
        this.contentLayout = contentLayout;
        this.overlayLayoutParent = overlayLayoutParent;
        this.eventReporter = eventReporter;
        this.imageConfig = imageConfig;
    }

    @Override
    public void load() {
        // No implementation.
    }

    @Override
    public void show() {
        Ad currentAd = sizedAd.ad;
        CachedFile entry = assetCache.getEntry(currentAd.resource);

        // The image appears only when the file is fully cached, the config has an image rectangle
        // and decoding succeeds; otherwise show goes on and still adds the clickable area and the
        // buttons, without the image.
        if(entry != null && entry.isFullyCached() && imageConfig.image != null) {
            Result<Bitmap> result = BitmapFactoryUtil.decodeFile(entry);

            // サーバーから返却されるポジションやサイズの情報はオリジナル広告サイズにおける情報を前提としているため、
            // 広告コンテナのサイズに合わせて計算し直します。
            if (result.success) {
                imageView = new ImageView(context);
                // For an image 320 wide in a 320-wide ad shown in a 540-wide margin, width becomes
                // 320 * 540 / 320 = 540; x and y are scaled the same way and applied as left and
                // top margins.
                int width = imageConfig.image.width * screenInfo.margin.width / sizedAd.ad.adSize.width;
                int height = imageConfig.image.height * screenInfo.margin.height / sizedAd.ad.adSize.height;
                int x = imageConfig.image.x * screenInfo.margin.width / sizedAd.ad.adSize.width;
                int y = imageConfig.image.y * screenInfo.margin.height / sizedAd.ad.adSize.height;
                imageView.setImageBitmap(result.value);
                // 画像を表示します。
                FrameLayout.LayoutParams imageLayoutParam = new FrameLayout.LayoutParams(width, height);
                imageLayoutParam.setMargins(x, y, 0, 0);
                contentLayout.addView(imageView, imageLayoutParam);

                // Setting any listener makes the ImageView clickable, so taps on the image outside
                // the clickable area are consumed here and do not reach views beneath it.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NOP
                    }
                });
            }
        }

        // Added after the image, so it is drawn above it and gets taps first within its bounds;
        // imageConfig.clickable must be non-null here.
        clickableView = new View(context);
        int width = imageConfig.clickable.width * screenInfo.margin.width / sizedAd.ad.adSize.width;
        int height = imageConfig.clickable.height * screenInfo.margin.height / sizedAd.ad.adSize.height;
        int x = imageConfig.clickable.x * screenInfo.margin.width / sizedAd.ad.adSize.width;
        int y = imageConfig.clickable.y * screenInfo.margin.height / sizedAd.ad.adSize.height;
        FrameLayout.LayoutParams clickableParams = new FrameLayout.LayoutParams(width, height);
        clickableParams.setMargins(x, y, 0, 0);
        contentLayout.addView(clickableView, clickableParams);
        clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors from click handling are reported rather than thrown back into the view's
                // event dispatch.
                try {
                    eventReporter.onAdClick(adUnit.getCurrentPosition());
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }
        });

        // The button rules match HtmlAd.show, except that every button goes on
        // overlayLayoutParent, with no portrait case.
        ButtonConfig buttonConfig = AdViewLayout.selectButtonConfig(sizedAd.format, eventReporter.getAdSettings());
        topRightView = ViewUtil2.createTopRightView(context, adUnit, eventReporter);
        topLeftView = ViewUtil2.createTopLeftView(context, adUnit, eventReporter);
        bottomRightView = ViewUtil2.createBottomRightView(context, eventReporter);

        boolean learnMore = sizedAd.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE || sizedAd.format == FiveAdFormat.INTERSTITIAL_PORTRAIT;
        boolean topRightEnable = buttonConfig != null && (buttonConfig.topRightDisplay == DisplayTiming.AFTER_VIEW_THROUGH || buttonConfig.topRightDisplay == DisplayTiming.ALL_TIME);
        boolean topLeftEnable = buttonConfig != null && (buttonConfig.topLeftDisplay == DisplayTiming.AFTER_VIEW_THROUGH || buttonConfig.topLeftDisplay == DisplayTiming.ALL_TIME);
        boolean bottomRightEnable = buttonConfig != null && (buttonConfig.bottomRightDisplay == DisplayTiming.AFTER_VIEW_THROUGH || buttonConfig.bottomRightDisplay == DisplayTiming.ALL_TIME);
        if (learnMore || topRightEnable) {
            // With no buttonConfig the fallback ratio applies: a container 640 px wide gives (int)
            // 60.0 = 60 px.
            int buttonSize = (int)(screenInfo.containerSize.width * ((buttonConfig != null) ? buttonConfig.topRightRatio : 0.09375));
            overlayLayoutParent.addView(topRightView, ViewUtil2.createOverlayButtonLayoutParams(
                    ButtonPosition.TOP_RIGHT, buttonSize, 0, screenInfo.containerSize.width, screenInfo.containerSize.height));
        }
        // topLeftEnable implies a non-null buttonConfig, so its ratio can be read directly.
        if(topLeftEnable) {
            int buttonSize = (int)(screenInfo.containerSize.width * buttonConfig.topLeftRatio);
            overlayLayoutParent.addView(topLeftView, ViewUtil2.createOverlayButtonLayoutParams(
                    ButtonPosition.TOP_LEFT, buttonSize, 0, screenInfo.containerSize.width, screenInfo.containerSize.height));
        }
        if(bottomRightEnable) {
            int buttonSize = (int)(screenInfo.containerSize.width * buttonConfig.bottomRightRatio);
            // Anchored at placement plus margin, the far corner of the ad area, while the other
            // buttons use the container size.
            overlayLayoutParent.addView(bottomRightView, ViewUtil2.createOverlayButtonLayoutParams(
                    ButtonPosition.BOTTOM_RIGHT, buttonSize, 0, screenInfo.placement.x + screenInfo.margin.width, screenInfo.placement.y + screenInfo.margin.height));
        }
    }

    @Override
    public void release() {
        // The fields keep their references after detaching; a later show replaces them with new
        // views.
        ViewUtil2.removeFromParent(imageView);
        ViewUtil2.removeFromParent(clickableView);
        ViewUtil2.removeFromParent(topRightView);
        ViewUtil2.removeFromParent(topLeftView);
        ViewUtil2.removeFromParent(bottomRightView);
    }

    @Override
    public FrameLayout getLayout() {
        // Returns the bottom-right button container, which is null until show has run.
        return bottomRightView;
    }


}
